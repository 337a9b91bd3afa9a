/*
 * Static helpers shared across an Android app: connectivity checks, page and image fetching with a
 * file cache, settings access, text conversions and a few package-info lookups. Files are
 * addressed by names that are mapped onto the external storage root when storage is mounted, but
 * the methods map differently: saveHtml, downloadImage and the two age checks always map, delFile
 * removes both locations, getfile and loadImageUrl map only when the given path is missing, and
 * gethtml and loadImageFile map only when the mapped file exists. Text files and fetched pages
 * default to Big5 on both the write and the read side. The default SharedPreferences key User
 * holds a '|'-separated account record read by checkLogin, getUsername, getUserID and isVip. j2f
 * and f2j translate chars through the two parallel tables _gb and _big5.
 */
package com.Ralravik;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class wx {
	/**
	 * Parallel lookup table for j2f and f2j: the char at index j here pairs with the char at the
	 * same index in _big5, so both strings must keep the same length and order, and editing one
	 * without the other shifts every later pair.
	 */
	static String _gb = "\u817c\u816d\u7691\u853c\u788d\u7231\u8884\u5965\u575d\u7f62\u6446\u8d25\u9881\u529e\u7eca\u5e2e\u7ed1\u9551\u8c24\u5265\u9971\u5b9d\u62a5\u9c8d\u8f88\u8d1d\u94a1\u72c8\u5907\u60eb\u7ef7\u7b14\u6bd5\u6bd9\u5e01\u95ed\u8fb9\u7f16\u8d2c\u53d8\u8fa9\u8fab\u6807\u9cd6\u522b\u6fd2\u6ee8\u5bbe\u6448\u997c\u5e76\u62e8\u94b5\u94c2\u9a73\u535c\u8865\u8d22\u53c2\u8695\u6b8b\u60ed\u60e8\u707f\u82cd\u8231\u4ed3\u6ca7\u5395\u4fa7\u518c\u6d4b\u5c42\u8be7\u6400\u63ba\u8749\u998b\u8c17\u7f20\u94f2\u4ea7\u9610\u98a4\u573a\u5c1d\u957f\u507f\u80a0\u5382\u7545\u949e\u8f66\u5f7b\u5c18\u9648\u886c\u6491\u79f0\u60e9\u8bda\u9a8b\u75f4\u8fdf\u9a70\u803b\u9f7f\u70bd\u51b2\u866b\u5ba0\u7574\u8e0c\u7b79\u7ef8\u4e11\u6a71\u53a8\u9504\u96cf\u7840\u50a8\u89e6\u5904\u4f20\u75ae\u95ef\u521b\u9524\u7eaf\u7ef0\u8f9e\u8bcd\u8d50\u806a\u8471\u56f1\u4ece\u4e1b\u51d1\u8e7f\u7a9c\u9519\u8fbe\u5e26\u8d37\u62c5\u5355\u90f8\u63b8\u80c6\u60ee\u8bde\u5f39\u5f53\u6321\u515a\u8361\u6863\u6363\u5c9b\u7977\u5bfc\u76d7\u706f\u9093\u654c\u6da4\u9012\u7f14\u98a0\u70b9\u57ab\u7535\u6dc0\u9493\u8c03\u8c0d\u53e0\u9489\u9876\u952d\u8ba2\u4e22\u4e1c\u52a8\u680b\u51bb\u6597\u728a\u72ec\u8bfb\u8d4c\u9540\u953b\u65ad\u7f0e\u5151\u961f\u5bf9\u5428\u987f\u949d\u593a\u5815\u9e45\u989d\u8bb9\u6076\u997f\u513f\u5c14\u9975\u8d30\u53d1\u7f5a\u9600\u73d0\u77fe\u9492\u70e6\u8303\u8d29\u996d\u8bbf\u7eba\u98de\u8bfd\u5e9f\u8d39\u7eb7\u575f\u594b\u6124\u7caa\u4e30\u67ab\u950b\u98ce\u75af\u51af\u7f1d\u8bbd\u51e4\u80a4\u8f90\u629a\u8f85\u8d4b\u590d\u8d1f\u8ba3\u5987\u7f1a\u8be5\u9499\u76d6\u5e72\u8d76\u79c6\u8d63\u5188\u521a\u94a2\u7eb2\u5c97\u9550\u6401\u9e3d\u9601\u94ec\u4e2a\u7ed9\u9f9a\u5bab\u5de9\u8d21\u94a9\u6c9f\u6784\u8d2d\u591f\u86ca\u987e\u5250\u6302\u5173\u89c2\u9986\u60ef\u8d2f\u5e7f\u89c4\u7845\u5f52\u9f9f\u95fa\u8f68\u8be1\u67dc\u8d35\u523d\u8f8a\u6eda\u9505\u56fd\u8fc7\u9a87\u97e9\u6c49\u53f7\u9602\u9e64\u8d3a\u6a2a\u8f70\u9e3f\u7ea2\u540e\u58f6\u62a4\u6caa\u6237\u54d7\u534e\u753b\u5212\u8bdd\u6000\u574f\u6b22\u73af\u8fd8\u7f13\u6362\u5524\u75ea\u7115\u6da3\u9ec4\u8c0e\u6325\u8f89\u6bc1\u8d3f\u79fd\u4f1a\u70e9\u6c47\u8bb3\u8bf2\u7ed8\u8364\u6d51\u4f19\u83b7\u8d27\u7978\u51fb\u673a\u79ef\u9965\u8ff9\u8ba5\u9e21\u7ee9\u7f09\u6781\u8f91\u7ea7\u6324\u51e0\u84df\u5242\u6d4e\u8ba1\u8bb0\u9645\u7ee7\u7eaa\u5939\u835a\u988a\u8d3e\u94be\u4ef7\u9a7e\u6b7c\u76d1\u575a\u7b3a\u95f4\u8270\u7f04\u8327\u68c0\u78b1\u7877\u62e3\u6361\u7b80\u4fed\u51cf\u8350\u69db\u9274\u8df5\u8d31\u89c1\u952e\u8230\u5251\u996f\u6e10\u6e85\u6da7\u5c06\u6d46\u848b\u6868\u5956\u8bb2\u9171\u80f6\u6d47\u9a84\u5a07\u6405\u94f0\u77eb\u4fa5\u811a\u997a\u7f34\u7ede\u8f7f\u8f83\u9636\u8282\u6770\u6d01\u7ed3\u8beb\u5c4a\u7d27\u9526\u4ec5\u8c28\u8fdb\u664b\u70ec\u5c3d\u52b2\u8346\u830e\u9cb8\u60ca\u7ecf\u9888\u9759\u955c\u5f84\u75c9\u7ade\u51c0\u7ea0\u53a9\u65e7\u9a79\u4e3e\u636e\u952f\u60e7\u5267\u9e43\u7ee2\u89c9\u51b3\u8bc0\u7edd\u94a7\u519b\u9a8f\u5f00\u51ef\u9897\u58f3\u8bfe\u57a6\u6073\u62a0\u5e93\u88e4\u5938\u5757\u4fa9\u5bbd\u77ff\u65f7\u51b5\u4e8f\u5cbf\u7aa5\u9988\u6e83\u6269\u9614\u8721\u814a\u83b1\u6765\u8d56\u84dd\u680f\u62e6\u7bee\u9611\u5170\u6f9c\u8c30\u63fd\u89c8\u61d2\u7f06\u70c2\u6ee5\u635e\u52b3\u6d9d\u4e50\u956d\u5792\u7c7b\u6cea\u7bf1\u79bb\u91cc\u9ca4\u793c\u4e3d\u5389\u52b1\u783e\u5386\u6ca5\u96b6\u4fe9\u8054\u83b2\u8fde\u9570\u601c\u6d9f\u5e18\u655b\u8138\u94fe\u604b\u70bc\u7ec3\u7cae\u51c9\u4e24\u8f86\u8c05\u7597\u8fbd\u9563\u730e\u4e34\u90bb\u9cde\u51db\u8d41\u9f84\u94c3\u51cc\u7075\u5cad\u9886\u998f\u5218\u9f99\u804b\u5499\u7b3c\u5784\u62e2\u9647\u697c\u5a04\u6402\u7bd3\u82a6\u5362\u9885\u5e90\u7089\u63b3\u5364\u864f\u9c81\u8d42\u7984\u5f55\u9646\u9a74\u5415\u94dd\u4fa3\u5c61\u7f15\u8651\u6ee4\u7eff\u5ce6\u631b\u5b6a\u6ee6\u4e71\u62a1\u8f6e\u4f26\u4ed1\u6ca6\u7eb6\u8bba\u841d\u7f57\u903b\u9523\u7ba9\u9aa1\u9a86\u7edc\u5988\u739b\u7801\u8682\u9a6c\u9a82\u5417\u4e70\u9ea6\u5356\u8fc8\u8109\u7792\u9992\u86ee\u6ee1\u8c29\u732b\u951a\u94c6\u8d38\u4e48\u6ca1\u9541\u95e8\u95f7\u4eec\u9530\u68a6\u8c1c\u5f25\u89c5\u5e42\u7ef5\u7f05\u5e99\u706d\u60af\u95fd\u9e23\u94ed\u8c2c\u8c0b\u4ea9\u94a0\u7eb3\u96be\u6320\u8111\u607c\u95f9\u9981\u5185\u62df\u817b\u64b5\u637b\u917f\u9e1f\u8042\u556e\u954a\u954d\u67e0\u72de\u5b81\u62e7\u6cde\u94ae\u7ebd\u8113\u6d53\u519c\u759f\u8bfa\u6b27\u9e25\u6bb4\u5455\u6ca4\u76d8\u5e9e\u629b\u8d54\u55b7\u9e4f\u9a97\u98d8\u9891\u8d2b\u82f9\u51ed\u8bc4\u6cfc\u9887\u6251\u94fa\u6734\u8c31\u6816\u51c4\u8110\u9f50\u9a91\u5c82\u542f\u6c14\u5f03\u8bab\u7275\u6266\u94c5\u8fc1\u7b7e\u8c26\u94b1\u94b3\u6f5c\u6d45\u8c34\u5811\u67aa\u545b\u5899\u8537\u5f3a\u62a2\u9539\u6865\u4e54\u4fa8\u7fd8\u7a8d\u7a83\u94a6\u4eb2\u5bdd\u8f7b\u6c22\u503e\u9877\u8bf7\u5e86\u743c\u7a77\u8d8b\u533a\u8eaf\u9a71\u9f8b\u98a7\u6743\u529d\u5374\u9e4a\u786e\u8ba9\u9976\u6270\u7ed5\u70ed\u97e7\u8ba4\u7eab\u8363\u7ed2\u8f6f\u9510\u95f0\u6da6\u6d12\u8428\u9cc3\u8d5b\u4e09\u4f1e\u4e27\u9a9a\u626b\u6da9\u6740\u7eb1\u7b5b\u6652\u5220\u95ea\u9655\u8d61\u7f2e\u4f24\u8d4f\u70e7\u7ecd\u8d4a\u6444\u6151\u8bbe\u7ec5\u5ba1\u5a76\u80be\u6e17\u58f0\u7ef3\u80dc\u5723\u5e08\u72ee\u6e7f\u8bd7\u5c38\u65f6\u8680\u5b9e\u8bc6\u9a76\u52bf\u9002\u91ca\u9970\u89c6\u8bd5\u5bff\u517d\u67a2\u8f93\u4e66\u8d4e\u5c5e\u672f\u6811\u7ad6\u6570\u5e05\u53cc\u8c01\u7a0e\u987a\u8bf4\u7855\u70c1\u4e1d\u9972\u8038\u6002\u9882\u8bbc\u8bf5\u64de\u82cf\u8bc9\u8083\u867d\u968f\u7ee5\u5c81\u5b59\u635f\u7b0b\u7f29\u7410\u9501\u631e\u6001\u644a\u8d2a\u762b\u6ee9\u575b\u8c2d\u8c08\u53f9\u6c64\u70eb\u6d9b\u7ee6\u8ba8\u817e\u8a8a\u9511\u9898\u4f53\u5c49\u6761\u8d34\u94c1\u5385\u542c\u70c3\u94dc\u7edf\u5934\u79c3\u56fe\u6d82\u56e2\u9893\u8715\u8131\u9e35\u9a6e\u9a7c\u692d\u6d3c\u889c\u5f2f\u6e7e\u987d\u4e07\u7f51\u97e6\u8fdd\u56f4\u4e3a\u6f4d\u7ef4\u82c7\u4f1f\u4f2a\u7eac\u8c13\u536b\u6e29\u95fb\u7eb9\u7a33\u95ee\u74ee\u631d\u8717\u6da1\u7a9d\u5367\u545c\u94a8\u4e4c\u6c61\u8bec\u65e0\u829c\u5434\u575e\u96fe\u52a1\u8bef\u9521\u727a\u88ad\u4e60\u94e3\u620f\u7ec6\u867e\u8f96\u5ce1\u4fa0\u72ed\u53a6\u5413\u9c9c\u7ea4\u54b8\u8d24\u8854\u95f2\u663e\u9669\u73b0\u732e\u53bf\u9985\u7fa1\u5baa\u7ebf\u53a2\u9576\u4e61\u8be6\u54cd\u9879\u8427\u56a3\u9500\u6653\u5578\u874e\u534f\u631f\u643a\u80c1\u8c10\u5199\u6cfb\u8c22\u950c\u8845\u5174\u6c79\u9508\u7ee3\u865a\u5618\u987b\u8bb8\u53d9\u7eea\u7eed\u8f69\u60ac\u9009\u7663\u7eda\u5b66\u52cb\u8be2\u5bfb\u9a6f\u8bad\u8baf\u900a\u538b\u9e26\u9e2d\u54d1\u4e9a\u8bb6\u9609\u70df\u76d0\u4e25\u989c\u960e\u8273\u538c\u781a\u5f66\u8c1a\u9a8c\u9e2f\u6768\u626c\u75a1\u9633\u75d2\u517b\u6837\u7476\u6447\u5c27\u9065\u7a91\u8c23\u836f\u7237\u9875\u4e1a\u53f6\u533b\u94f1\u9890\u9057\u4eea\u8681\u827a\u4ebf\u5fc6\u4e49\u8be3\u8bae\u8c0a\u8bd1\u5f02\u7ece\u836b\u9634\u94f6\u996e\u9690\u6a31\u5a74\u9e70\u5e94\u7f28\u83b9\u8424\u8425\u8367\u8747\u8d62\u9896\u54df\u62e5\u4f63\u75c8\u8e0a\u548f\u6d8c\u4f18\u5fe7\u90ae\u94c0\u72b9\u8bf1\u8206\u9c7c\u6e14\u5a31\u4e0e\u5c7f\u8bed\u5401\u5fa1\u72f1\u8a89\u9884\u9a6d\u9e33\u6e0a\u8f95\u56ed\u5458\u5706\u7f18\u8fdc\u613f\u7ea6\u8dc3\u94a5\u5cb3\u7ca4\u60a6\u9605\u4e91\u90e7\u5300\u9668\u8fd0\u8574\u915d\u6655\u97f5\u6742\u707e\u8f7d\u6512\u6682\u8d5e\u8d43\u810f\u51ff\u67a3\u8d23\u62e9\u5219\u6cfd\u8d3c\u8d60\u624e\u672d\u8f67\u94e1\u95f8\u6805\u8bc8\u658b\u503a\u6be1\u76cf\u65a9\u8f97\u5d2d\u6808\u6218\u7efd\u5f20\u6da8\u5e10\u8d26\u80c0\u8d75\u86f0\u8f99\u9517\u8fd9\u8d1e\u9488\u4fa6\u8bca\u9547\u9635\u6323\u7741\u72f0\u4e89\u5e27\u90d1\u8bc1\u7ec7\u804c\u6267\u7eb8\u631a\u63b7\u5e1c\u8d28\u6ede\u949f\u7ec8\u79cd\u80bf\u4f17\u8bcc\u8f74\u76b1\u663c\u9aa4\u732a\u8bf8\u8bdb\u70db\u77a9\u5631\u8d2e\u94f8\u7b51\u9a7b\u4e13\u7816\u8f6c\u8d5a\u6869\u5e84\u88c5\u5986\u58ee\u72b6\u9525\u8d58\u5760\u7f00\u8c06\u7740\u6d4a\u5179\u8d44\u6e0d\u8e2a\u7efc\u603b\u7eb5\u90b9\u8bc5\u7ec4\u94bb\u7232\u9ebd\u9854";
	/**
	 * f2j searches this table and j2f takes its replacements from it; indexOf returns the earliest
	 * position, so a char listed twice is mapped by its first entry.
	 */
	static String _big5 = "\u9766\u984e\u769a\u85f9\u7919\u611b\u8956\u5967\u58e9\u7f77\u64fa\u6557\u9812\u8fa6\u7d46\u5e6b\u7d81\u938a\u8b17\u525d\u98fd\u5bf6\u5831\u9b91\u8f29\u8c9d\u92c7\u72fd\u5099\u618a\u7e43\u7b46\u7562\u6583\u5e63\u9589\u908a\u7de8\u8cb6\u8b8a\u8faf\u8fae\u6a19\u9c49\u5225\u7015\u6ff1\u8cd3\u64ef\u9905\u4e26\u64a5\u7f3d\u9251\u99c1\u535c\u88dc\u8ca1\u53c3\u8836\u6b98\u615a\u6158\u71e6\u84bc\u8259\u5009\u6ec4\u5ec1\u5074\u518a\u6e2c\u5c64\u8a6b\u6519\u647b\u87ec\u995e\u8b92\u7e8f\u93df\u7522\u95e1\u986b\u5834\u5617\u9577\u511f\u8178\u5ee0\u66a2\u9214\u8eca\u5fb9\u5875\u9673\u896f\u6490\u7a31\u61f2\u8aa0\u9a01\u7661\u9072\u99b3\u6065\u9f52\u71be\u6c96\u87f2\u5bf5\u7587\u8e8a\u7c4c\u7da2\u4e11\u6ae5\u5eda\u92e4\u96db\u790e\u5132\u89f8\u8655\u50b3\u7621\u95d6\u5275\u9318\u7d14\u7dbd\u8fad\u8a5e\u8cdc\u8070\u8525\u56ea\u5f9e\u53e2\u6e4a\u8ea5\u7ac4\u932f\u9054\u5e36\u8cb8\u64d4\u55ae\u9132\u64a3\u81bd\u619a\u8a95\u5f48\u7576\u64cb\u9ee8\u8569\u6a94\u6417\u5cf6\u79b1\u5c0e\u76dc\u71c8\u9127\u6575\u6ecc\u905e\u7de0\u985b\u9ede\u588a\u96fb\u6fb1\u91e3\u8abf\u8adc\u758a\u91d8\u9802\u9320\u8a02\u4e1f\u6771\u52d5\u68df\u51cd\u6597\u72a2\u7368\u8b80\u8ced\u934d\u935b\u65b7\u7dde\u514c\u968a\u5c0d\u5678\u9813\u920d\u596a\u58ae\u9d5d\u984d\u8a1b\u60e1\u9913\u5152\u723e\u990c\u8cb3\u767c\u7f70\u95a5\u743a\u792c\u91e9\u7169\u8303\u8ca9\u98ef\u8a2a\u7d21\u98db\u8ab9\u5ee2\u8cbb\u7d1b\u58b3\u596e\u61a4\u7cde\u8c50\u6953\u92d2\u98a8\u760b\u99ae\u7e2b\u8af7\u9cf3\u819a\u8f3b\u64ab\u8f14\u8ce6\u8907\u8ca0\u8a03\u5a66\u7e1b\u8a72\u9223\u84cb\u5e72\u8d95\u7a08\u8d1b\u5ca1\u525b\u92fc\u7db1\u5d17\u93ac\u64f1\u9d3f\u95a3\u927b\u500b\u7d66\u9f94\u5bae\u978f\u8ca2\u9264\u6e9d\u69cb\u8cfc\u5920\u8831\u9867\u526e\u639b\u95dc\u89c0\u9928\u6163\u8cab\u5ee3\u898f\u77fd\u6b78\u9f9c\u95a8\u8ecc\u8a6d\u6ac3\u8cb4\u528a\u8f25\u6efe\u934b\u570b\u904e\u99ed\u97d3\u6f22\u865f\u95a1\u9db4\u8cc0\u6a6b\u8f5f\u9d3b\u7d05\u5f8c\u58fa\u8b77\u6eec\u6236\u5629\u83ef\u756b\u5283\u8a71\u61f7\u58de\u6b61\u74b0\u9084\u7de9\u63db\u559a\u7613\u7165\u6e19\u9ec3\u8b0a\u63ee\u8f1d\u6bc0\u8cc4\u7a62\u6703\u71f4\u5f59\u8af1\u8aa8\u7e6a\u8477\u6e3e\u4f19\u7372\u8ca8\u798d\u64ca\u6a5f\u7a4d\u9951\u8de1\u8b4f\u96de\u7e3e\u7ddd\u6975\u8f2f\u7d1a\u64e0\u5e7e\u858a\u5291\u6fdf\u8a08\u8a18\u969b\u7e7c\u7d00\u593e\u83a2\u9830\u8cc8\u9240\u50f9\u99d5\u6bb2\u76e3\u5805\u7b8b\u9593\u8271\u7dd8\u7e6d\u6aa2\u583f\u9e7c\u63c0\u64bf\u7c21\u5109\u6e1b\u85a6\u6abb\u9452\u8e10\u8ce4\u898b\u9375\u8266\u528d\u991e\u6f38\u6ffa\u6f97\u5c07\u6f3f\u8523\u69f3\u734e\u8b1b\u91ac\u81a0\u6f86\u9a55\u5b0c\u652a\u9278\u77ef\u50e5\u8173\u9903\u7e73\u7d5e\u8f4e\u8f03\u968e\u7bc0\u5091\u6f54\u7d50\u8aa1\u5c46\u7dca\u9326\u50c5\u8b39\u9032\u6649\u71fc\u76e1\u52c1\u834a\u8396\u9be8\u9a5a\u7d93\u9838\u975c\u93e1\u5f91\u75d9\u7af6\u6de8\u7cfe\u5ec4\u820a\u99d2\u8209\u64da\u92f8\u61fc\u5287\u9d51\u7d79\u89ba\u6c7a\u8a23\u7d55\u921e\u8ecd\u99ff\u958b\u51f1\u9846\u6bbc\u8ab2\u58be\u61c7\u6473\u5eab\u8932\u8a87\u584a\u5108\u5bec\u7926\u66e0\u6cc1\u8667\u5dcb\u7aba\u994b\u6f70\u64f4\u95ca\u881f\u81d8\u840a\u4f86\u8cf4\u85cd\u6b04\u6514\u7c43\u95cc\u862d\u703e\u8b95\u652c\u89bd\u61f6\u7e9c\u721b\u6feb\u6488\u52de\u6f87\u6a02\u9433\u58d8\u985e\u6dda\u7c6c\u96e2\u91cc\u9bc9\u79ae\u9e97\u53b2\u52f5\u792b\u66c6\u701d\u96b8\u5006\u806f\u84ee\u9023\u942e\u6190\u6f23\u7c3e\u6582\u81c9\u93c8\u6200\u7149\u7df4\u7ce7\u6dbc\u5169\u8f1b\u8ad2\u7642\u907c\u9410\u7375\u81e8\u9130\u9c57\u51dc\u8cc3\u9f61\u9234\u51cc\u9748\u5dba\u9818\u993e\u5289\u9f8d\u807e\u56a8\u7c60\u58df\u650f\u96b4\u6a13\u5a41\u645f\u7c0d\u8606\u76e7\u9871\u5eec\u7210\u64c4\u9e75\u865c\u9b6f\u8cc2\u797f\u9304\u9678\u9a62\u5442\u92c1\u4fb6\u5c62\u7e37\u616e\u6ffe\u7da0\u5dd2\u6523\u5b7f\u7064\u4e82\u6384\u8f2a\u502b\u4f96\u6dea\u7db8\u8ad6\u863f\u7f85\u908f\u947c\u7c6e\u9a3e\u99f1\u7d61\u5abd\u746a\u78bc\u879e\u99ac\u7f75\u55ce\u8cb7\u9ea5\u8ce3\u9081\u8108\u779e\u9945\u883b\u6eff\u8b3e\u8c93\u9328\u925a\u8cbf\u9ebc\u6c92\u9382\u9580\u60b6\u5011\u9333\u5922\u8b0e\u5f4c\u8993\u51aa\u7dbf\u7dec\u5edf\u6ec5\u61ab\u95a9\u9cf4\u9298\u8b2c\u8b00\u755d\u9209\u7d0d\u96e3\u6493\u8166\u60f1\u9b27\u9912\u5167\u64ec\u81a9\u6506\u649a\u91c0\u9ce5\u8076\u9f67\u9477\u93b3\u6ab8\u7370\u752f\u64f0\u6fd8\u9215\u7d10\u81bf\u6fc3\u8fb2\u7627\u8afe\u6b50\u9dd7\u6bc6\u5614\u6f1a\u76e4\u9f90\u62cb\u8ce0\u5674\u9d6c\u9a19\u98c4\u983b\u8ca7\u860b\u6191\u8a55\u6f51\u9817\u64b2\u92ea\u6a38\u8b5c\u68f2\u6dd2\u81cd\u9f4a\u9a0e\u8c48\u555f\u6c23\u68c4\u8a16\u727d\u6261\u925b\u9077\u7c3d\u8b19\u9322\u9257\u6f5b\u6dfa\u8b74\u5879\u69cd\u55c6\u7246\u8594\u5f37\u6436\u936c\u6a4b\u55ac\u50d1\u7ff9\u7ac5\u7aca\u6b3d\u89aa\u5be2\u8f15\u6c2b\u50be\u9803\u8acb\u6176\u74ca\u7aae\u8da8\u5340\u8ec0\u9a45\u9f72\u9874\u6b0a\u52f8\u537b\u9d72\u78ba\u8b93\u9952\u64fe\u7e5e\u71b1\u97cc\u8a8d\u7d09\u69ae\u7d68\u8edf\u92b3\u958f\u6f64\u7051\u85a9\u9c13\u8cfd\u4e09\u5098\u55aa\u9a37\u6383\u6f80\u6bba\u7d17\u7be9\u66ec\u522a\u9583\u965d\u8d0d\u7e55\u50b7\u8cde\u71d2\u7d39\u8cd2\u651d\u61fe\u8a2d\u7d33\u5be9\u5b38\u814e\u6ef2\u8072\u7e69\u52dd\u8056\u5e2b\u7345\u6fd5\u8a69\u5c38\u6642\u8755\u5be6\u8b58\u99db\u52e2\u9069\u91cb\u98fe\u8996\u8a66\u58fd\u7378\u6a1e\u8f38\u66f8\u8d16\u5c6c\u8853\u6a39\u8c4e\u6578\u5e25\u96d9\u8ab0\u7a05\u9806\u8aaa\u78a9\u720d\u7d72\u98fc\u8073\u616b\u980c\u8a1f\u8aa6\u64fb\u8607\u8a34\u8085\u96d6\u96a8\u7d8f\u6b72\u5b6b\u640d\u7b4d\u7e2e\u7463\u9396\u64bb\u614b\u6524\u8caa\u7671\u7058\u58c7\u8b5a\u8ac7\u6b4e\u6e6f\u71d9\u6fe4\u7d5b\u8a0e\u9a30\u8b04\u92bb\u984c\u9ad4\u5c5c\u689d\u8cbc\u9435\u5ef3\u807d\u70f4\u9285\u7d71\u982d\u79bf\u5716\u5857\u5718\u9839\u86fb\u812b\u9d15\u99b1\u99dd\u6a62\u7aaa\u896a\u5f4e\u7063\u9811\u842c\u7db2\u97cb\u9055\u570d\u70ba\u6ff0\u7dad\u8466\u5049\u507d\u7def\u8b02\u885b\u6eab\u805e\u7d0b\u7a69\u554f\u7515\u64be\u8778\u6e26\u7aa9\u81e5\u55da\u93a2\u70cf\u6c59\u8aa3\u7121\u856a\u5433\u5862\u9727\u52d9\u8aa4\u932b\u72a7\u8972\u7fd2\u9291\u6232\u7d30\u8766\u8f44\u5cfd\u4fe0\u72f9\u5ec8\u5687\u9bae\u7e96\u54b8\u8ce2\u929c\u9591\u986f\u96aa\u73fe\u737b\u7e23\u9921\u7fa8\u61b2\u7dda\u5ec2\u9472\u9109\u8a73\u97ff\u9805\u856d\u56c2\u92b7\u66c9\u562f\u880d\u5354\u633e\u651c\u8105\u8ae7\u5beb\u7009\u8b1d\u92c5\u91c1\u8208\u6d36\u93fd\u7e61\u865b\u5653\u9808\u8a31\u6558\u7dd2\u7e8c\u8ed2\u61f8\u9078\u766c\u7d62\u5b78\u52f3\u8a62\u5c0b\u99b4\u8a13\u8a0a\u905c\u58d3\u9d09\u9d28\u555e\u4e9e\u8a1d\u95b9\u7159\u9e7d\u56b4\u984f\u95bb\u8c54\u53ad\u786f\u5f65\u8afa\u9a57\u9d26\u694a\u63da\u760d\u967d\u7662\u990a\u6a23\u7464\u6416\u582f\u9059\u7aaf\u8b20\u85e5\u723a\u9801\u696d\u8449\u91ab\u92a5\u9824\u907a\u5100\u87fb\u85dd\u5104\u61b6\u7fa9\u8a63\u8b70\u8abc\u8b6f\u7570\u7e79\u852d\u9670\u9280\u98f2\u96b1\u6afb\u5b30\u9df9\u61c9\u7e93\u7469\u87a2\u71df\u7192\u8805\u8d0f\u7a4e\u55b2\u64c1\u50ad\u7670\u8e34\u8a60\u6e67\u512a\u6182\u90f5\u923e\u7336\u8a98\u8f3f\u9b5a\u6f01\u5a1b\u8207\u5dbc\u8a9e\u7c72\u79a6\u7344\u8b7d\u9810\u99ad\u9d1b\u6df5\u8f45\u5712\u54e1\u5713\u7de3\u9060\u9858\u7d04\u8e8d\u9470\u5cb3\u7cb5\u6085\u95b1\u4e91\u9116\u52fb\u9695\u904b\u860a\u919e\u6688\u97fb\u96dc\u707d\u8f09\u6522\u66ab\u8d0a\u8d13\u9ad2\u947f\u68d7\u8cac\u64c7\u5247\u6fa4\u8cca\u8d08\u7d2e\u5284\u8ecb\u9358\u9598\u67f5\u8a50\u9f4b\u50b5\u6c08\u76de\u65ac\u8f3e\u5d84\u68e7\u6230\u7dbb\u5f35\u6f32\u5e33\u8cec\u8139\u8d99\u87c4\u8f4d\u937a\u9019\u8c9e\u91dd\u5075\u8a3a\u93ae\u9663\u6399\u775c\u7319\u722d\u5e40\u912d\u8b49\u7e54\u8077\u57f7\u7d19\u646f\u64f2\u5e5f\u8cea\u6eef\u937e\u7d42\u7a2e\u816b\u773e\u8b05\u8ef8\u76ba\u665d\u9a5f\u8c6c\u8af8\u8a85\u71ed\u77da\u56d1\u8caf\u9444\u7bc9\u99d0\u5c08\u78da\u8f49\u8cfa\u6a01\u838a\u88dd\u599d\u58ef\u72c0\u9310\u8d05\u589c\u7db4\u8ac4\u8457\u6fc1\u8332\u8cc7\u6f2c\u8e64\u7d9c\u7e3d\u7e31\u9112\u8a5b\u7d44\u947d\u70ba\u9ebc\u984f";
	static int maxdownload=30;
	static int maxqueue=50;
	static String baseUrl = "http://app.library.example:88";
	/**
	 * Decodes the body as Big5; callers that need another charset use the two-argument overload.
	 */
	public static String geturl(String url) {
		return geturl(url, "Big5");
	}

	// a typed value as it goes into a query string
	public static String encode(String value) {
		try {
			// UTF-8 is a charset every Java platform must support, so the catch branch, which
			// returns the text unencoded, is not expected to run; spaces become '+' and reserved
			// characters become %XX escapes.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}

	public static Boolean is8BookApp(Context context) {
		String name = context.getPackageName();
		// Lowercasing first makes the match case-insensitive, so a package name containing Book8
		// or BOOK8 also gives true.
		return name.toLowerCase().indexOf("book8")>=0 ?true:false;
	}
	
	// *取版本号
	public static String getVersion(Context context) {
		// This fallback is what comes back if the package manager cannot find the app's own
		// package.
		String v="1.0";
		try {
			v = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return v;
	}

	//版本号
    public static int getBuild(Context context) {
        // 0 is the result when the package lookup fails.
        int v = 0;
        try {
			v = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) { }
        return v;
    }
	
	/**
	 * Packs a dotted version into one integer: the first part is worth 100, the second 10 and the
	 * third 1, and any further parts are ignored; for example "1.2.3" gives 100 + 20 + 3 = 123 and
	 * "2.5" gives 250. A part that is not a number makes parseInt throw NumberFormatException to
	 * the caller.
	 */
	public static int versionInt(String version){
		String[] strs=version.split("\\.");
		int ver=Integer.parseInt(strs[0])*100;
		if(strs.length>1){
			ver+=Integer.parseInt(strs[1])*10;
		}
		if(strs.length>2){
			ver+=Integer.parseInt(strs[2]);
		}		
		return ver;
	}	   

	/**
	 * Stores under the app's default preferences file; commit() writes synchronously, so a
	 * getSetting call right after sees the new value.
	 */
	static void saveSetting(Context context, String key, String value) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * An absent key reads as an empty string, which checkLogin and the user-record helpers take to
	 * mean no account is stored.
	 */
	static String getSetting(Context context, String key) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		return settings.getString(key, "");
	}
	static int getCurrtentHour(){
		// Integer division of the epoch milliseconds gives whole hours since the epoch, a count
		// small enough for the int cast.
		return (int)(new Date().getTime() /3600000);
	}
	public static boolean checkNetwork(Context context) { 
		 ConnectivityManager mConnectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE); 
		 NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo(); 
		 // With no active network getActiveNetworkInfo returns null, which is reported as offline
		 // instead of being dereferenced.
		 return mNetworkInfo!=null?mNetworkInfo.isAvailable():false;
	 }
	static Boolean checkWifi(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the Wi-Fi network slot is checked, so a device online through mobile data gives
        // false.
        NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifiNetworkInfo.isConnected() ? true : false;
	}
	/**
	 * Reports whether a cached file is due for refresh: true when it is missing, or when its last
	 * change lies at least hour whole hours back.
	 */
	static Boolean checkFileHour(String filename, int hour) {
		Boolean r = false;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		int currenttime = 0;
		
		// When external storage is mounted the name is always resolved under its root, even if the
		// given path already exists elsewhere.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File sdf1 = new File(Environment.getExternalStorageDirectory(),
					filename);
			filename = sdf1.toString();
		}
		
		try {
			// Formatting and reparsing with a seconds pattern drops the milliseconds; dividing
			// then gives whole hours since the epoch, the same unit as filetime below.
			currenttime = (int)(sdf.parse(sdf.format(new Date())).getTime() / 3600000);
		} catch (ParseException e1) {
		}
		File file = new File(filename);
		if (file.exists()) {
			// Both times are cut to whole hours before subtracting, so a file written one minute
			// before an hour boundary and checked two minutes later already counts as one hour
			// old, while one written and checked within the same hour counts as zero.
			long filetime = file.lastModified() / 3600000;
			
			if ((currenttime - filetime) >= hour)
				r = true;
		} else
			r = true;
		return r;
	}
	/**
	 * Same rule as checkFileHour measured in whole minutes; for example a file changed 90 minutes
	 * ago checked with minute = 60 gives 90 >= 60, so true, and a missing file is also true.
	 */
	static Boolean checkFileMinute(String filename, int minute) {
		Boolean r = false;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		int currenttime = 0;
		
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File sdf1 = new File(Environment.getExternalStorageDirectory(),
					filename);
			filename = sdf1.toString();
		}
		
		try {
			currenttime = (int)(sdf.parse(sdf.format(new Date())).getTime() / 60000);
		} catch (ParseException e1) {
		}
		File file = new File(filename);
		if (file.exists()) {
			long filetime = file.lastModified() / 60000;
			Log.i("comic", "filetime:"+filename+" currenttime:"+currenttime);
			if ((currenttime - filetime) >= minute)
				r = true;
		} else
			r = true;
		return r;
	}
	/**
	 * The context must be an Activity, because its window's decor view supplies the token; any
	 * other Context makes the cast throw ClassCastException.
	 */
	public static void hideKeyboard(Context context){
		((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).
		  hideSoftInputFromWindow(((Activity) context).getWindow().getDecorView().getWindowToken(), 0);
	}
	public static boolean checkLogin(Context context){
		// Any non-empty User record counts as logged in; its fields are not checked.
		return !wx.getSetting(context, "User").isEmpty();
	}
	public static void logout(){
		
	}
	// The "User" setting holds a '|'-separated record of the logged-in account
	public static String getUsername(Context context){
		String username="";
		if(wx.getSetting(context, "User").isEmpty()){
			username = "";
		}else{
			// Field index 3 of the split record is the name, so "a|b|42|name" gives name; a record
			// with fewer than four fields yields an empty name.
			String[] users = wx.getSetting(context, "User").split("\\|");
			if (users.length > 3)
				username = users[3];
		}
		
		return username;
	}
	public static String getUserID(Context context){
		String userid="";
		if(wx.getSetting(context, "User").isEmpty()){
			userid = "";
		}else{
			// Field index 2 holds the id, so "a|b|42|name" gives 42; shorter records give an empty
			// id.
			String[] users = wx.getSetting(context, "User").split(
					"\\|");
			if (users.length > 2)
				userid = users[2];
		}
		
		return userid;
	}
	/**
	 * Returns a membership level from 1 to 3, or 0. Field 5 of the '|'-split User record must
	 * equal one of three fixed codes, tested in order for levels 1, 2 and 3, and field 6 must
	 * parse as a yyyy-MM-dd day later than now; any other case gives 0.
	 */
	static Integer isVip(Context context) {
		int r = 0;
		String user = wx.getSetting(context, "User");
		if (!user.isEmpty()) {
			String[] users = user.split("\\|");
			String appvip;
			if (users.length > 5)
				appvip = users[5].trim();
			else
				appvip = "";

			String expire;
			if (users.length > 6)
				expire = users[6].trim();
			else
				expire = "";

			int vip = 0;
			if (!appvip.isEmpty()) {
				if (appvip.equals("rj6Dphd3")) {
					vip = 1;
				} else if (appvip.equals("duDqM20f")) {
					vip = 2;
				} else if (appvip.equals("vlDq9d4Q")) {
					vip = 3;
				}
			}
			if (vip > 0) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				Date exp;
				// An empty or malformed expiry makes parse throw, which is swallowed and leaves r
				// at 0. A parsed day means midnight at its start, so the level lapses as soon as
				// that day begins.
				try {
					exp = sdf.parse(expire);
					if (exp.after(new Date()))
						r = vip;
				} catch (Exception e) {
				}
			}
		}
		return r;
	}
	/**
	 * Picks one advertising entry from the ADS setting, whose entries are separated by CRLF.
	 */
	static String getRandomAD(Context context){
		String ad = wx.getSetting(context, "ADS").trim();
		String[] ads = ad.split("\r\n");
		int pos;
		if (ads.length > 1) {
			// Math.random() is below 1, so pos already lies in 0..length-1 and the two clamps only
			// guard those bounds; with a single entry the whole trimmed setting is used unchanged.
			pos = (int) (Math.random() * ads.length);
			if (pos > ads.length - 1)
				pos = ads.length - 1;
			if (pos < 0)
				pos = 0;
			ad = ads[pos];
		}
		// An entry with neither '=' nor ';' is a bare value, and getAD with the default key hands
		// it back trimmed.
		if( !(ad.indexOf("=") >= 0 || ad.indexOf(";")>=0) )
			ad =wx.getAD(ad, "");
		return ad;
	}
	/**
	 * Takes the admob value, or the whole string if there is none, splits it on '/', and joins the
	 * first part with part n. For example "p/a/b" with n = 2 gives "p/b"; with n = 5, past the
	 * end, it falls back to part 1 and gives "p/a"; a value with no '/' comes back unchanged.
	 */
	static String getAdmob(String adstr,int n){
		
		String str=getAD(adstr, "admob");
		if (str.isEmpty())
			str=adstr;
		
		String[] strs=str.split("\\/");
		if (n<strs.length )
			str=strs[0]+"/"+strs[n];
		else
			if(strs.length>1)
				str=strs[0]+"/"+strs[1];
		
		return str;
	}
	/**
	 * Reads one key from a "key=value;key=value" string, a blank key meaning "ad"; for example
	 * "ad=x;admob=p/a" with "admob" gives "p/a". The first matching entry wins. Unless a ';'
	 * appears after the first character, the string counts as one lone ad value: only the "ad" key
	 * returns it, and any other key returns empty.
	 */
	static String getAD(String adstr,String param){
		String str="";
		if (param.trim().isEmpty())
			param = "ad";

		if (adstr.indexOf(";") > 0) {
			String[] strs = adstr.split(";");
			for (int i = 0; i < strs.length; i++) {
				// Appending '=' keeps the key "ad" from matching an entry such as "admob=...";
				// split with limit 2 keeps any further '=' inside the value.
				if (strs[i].trim().startsWith(param+"=")) {
					str = strs[i].trim().split("=", 2)[1].trim();
					break;
				}
			}
		} else {
			if (param.equals("ad"))
				str = adstr.trim();
		}
		return str;
	}
	// *取文字形式的页面
	public static String geturl(String url, String encode) {
		// Spaces are the only characters escaped here; anything else must already be encoded by
		// the caller, for example with encode.
		String s=url.replace(" ", "%20");
		
		// A URL holding both a '<' and a '>' past its first character is refused without any
		// request and yields an empty result.
		if (s.indexOf("<") >= 0 && s.indexOf(">") > 0) {
			return "";
		} else {
			HttpGet request = new HttpGet(s);
			String s1 = new String();
			try {
				HttpClient client = new DefaultHttpClient();
				HttpResponse response;
				response = client.execute(request);
				HttpEntity he = response.getEntity();
				// Any failure, from connecting to decoding, is swallowed and the still-empty s1 is
				// returned, so a failed fetch and an empty page both give an empty string.
				s1 = EntityUtils.toString(he, encode);
			} catch (Exception e) {
			}
			return s1;
		}
	}

	// 从档案中取内容
	public static String getfile(String filename) {
		// Big5 matches the default that saveHtml writes with, so text saved and read through the
		// defaults round-trips.
		return getfile(filename, "Big5");
	}
	// 从档案中取内容
	public static String getfile(String filename,String encode) {
		// The given path is tried first; only when nothing exists there and external storage is
		// mounted is the name resolved under the storage root.
		if (!(new File(filename).exists())
				&& Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
			File sdf1 = new File(Environment.getExternalStorageDirectory(),
					filename);
			filename = sdf1.toString();
		}

		File file = new File(filename);
		if (file.exists()) {
			try {
				FileInputStream fis = new FileInputStream(file);
				InputStreamReader inputStreamReader = null;
				try {
					inputStreamReader = new InputStreamReader(fis, encode);
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				BufferedReader reader = new BufferedReader(inputStreamReader);
				StringBuffer sb = new StringBuffer("");
				String line;
				try {
					// readLine drops each line ending and a single newline is put back, so CRLF
					// files come back with LF endings and a non-empty file always ends with a
					// newline.
					while ((line = reader.readLine()) != null) {
						sb.append(line);
						sb.append("\n");
					}
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// A read error midway returns the lines read before it.
				return sb.toString();

			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return "";
			}
		} else
			return "";
	}

	//*取文字形式的页面,有快取
	public static String gethtml(String url,String filename){
		
		// The copy under external storage is used only when it already exists; otherwise the given
		// path is checked as it stands.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File sdf1 = new File(Environment.getExternalStorageDirectory(),filename);
			if(sdf1.exists())
				filename=sdf1.toString();
		} 
		
		File file = new File(filename);
		// A file found there is read as Big5, otherwise the page is fetched as Big5; a fetched
		// page is not stored here, so callers fill the cache with saveHtml.
		return file.exists() ? wx.getfile(filename) : wx.geturl(url);
	}
	//储存档案
	public static void saveHtml(String filename, String content) {
		saveHtml(filename, content,"Big5");
	}
	/**
	 * Overwrites the file with content encoded in the given charset, creating missing parent
	 * folders first.
	 */
	public static void saveHtml(String filename, String content, String encode) {
		// Unlike getfile, the name is always placed under the external storage root when it is
		// mounted, so reading it back relies on getfile's fallback to that same root.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File sdf1 = new File(Environment.getExternalStorageDirectory(),
					filename);
			filename = sdf1.toString();
		}
		File file = new File(filename);
		if (!file.getParentFile().exists())
			file.getParentFile().mkdirs();
		 
		FileOutputStream outStream = null;
		try {
			outStream = new FileOutputStream(file);
			outStream.write(content.getBytes(encode));
			outStream.close();
		} catch (Exception e) {
			// a failed write leaves no partial file to be read back as saved
			file.delete();
			try {
				if (outStream != null)
					outStream.close();
			} catch (IOException e1) {
			}
		}

	}
	//删除档案
	public static void delFile(String filename) {
		// Both the copy under external storage and the path as given are removed, so a file cached
		// either way is gone afterwards.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File sdf1 = new File(Environment.getExternalStorageDirectory(),
					filename);			
			if(sdf1.exists())
				delTree(sdf1);
		}
		
		File file = new File(filename);
		if (file.exists())
			delTree(file);
		
	}
	// a folder goes with the files in it
	private static void delTree(File f) {
		// Children go before the folder itself because File.delete fails on a non-empty directory;
		// listFiles returns null for a plain file, which ends the recursion.
		File[] files = f.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			delTree(files[i]);
		f.delete();
	}
	// *取SD卡的图档
	public static Drawable loadImageFile(String imagePath) {
		// The external copy is preferred when present; null comes back when no file exists at
		// either place or reading fails.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File sdf1 = new File(Environment.getExternalStorageDirectory(),
					imagePath);
			if (sdf1.exists())
				imagePath = sdf1.toString();
		}
		File f = new File(imagePath);
		if (f.exists()) {
			try {
				FileInputStream fis = new FileInputStream(f);
				Drawable drawable = Drawable.createFromStream(fis, "src");
				fis.close();
				return drawable;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	//取档案大小
    public static int getImageLength(String imageUrl) {
        try {
            URL url = new URL(imageUrl);
            URLConnection conn = url.openConnection();
            conn.connect();
            conn.getInputStream().close();
            return conn.getContentLength();
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }
    //下载档案
	public static void downloadImage(String imageUrl, String imagePath){
		// The path is placed under the storage root whenever it is mounted, and the download runs
		// only when nothing exists there yet, so an existing file is never refreshed.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File sdf1 = new File(Environment.getExternalStorageDirectory(),
					imagePath);
			imagePath = sdf1.toString();
		}
		File f = new File(imagePath);
		if (f.exists()) {
			return;
		}
		else{
			if (!new File(imagePath).getParentFile().exists()) {
				new File(imagePath).getParentFile().mkdirs();
			}
			
			try {
				FileOutputStream fos = new FileOutputStream(imagePath);
				InputStream is = null;
				try {
					URL url = new URL(imageUrl);
					URLConnection conn = url.openConnection();
					// The 10 second read timeout bounds each wait for data; connecting uses the
					// default timeout.
					conn.setReadTimeout(10000);
					conn.connect();
					is = conn.getInputStream();
					// Bytes are copied one at a time until read returns -1 at end of stream.
					int data = is.read();
					while (data != -1) {
						fos.write(data);
						data = is.read();
					}
					fos.close();
					is.close();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					// a broken download leaves no file, so the next call fetches it again
					f.delete();
					fos.close();
					if (is != null)
						is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
	}
	//*取网络上的图档
	public static Drawable loadImageUrl(String imageUrl, String imagePath) {
		// Unlike downloadImage, the path as given is used when a file exists there; only otherwise
		// is it moved under the storage root.
		if (!new File(imagePath).exists() && Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File sdf1 = new File(Environment.getExternalStorageDirectory(),
					imagePath);
			imagePath = sdf1.toString();
		}
		
		File f = new File(imagePath);			
		// A cached file is decoded directly; otherwise the image is downloaded into that file and
		// decoded from it, so the next call finds it cached, and null comes back on any failure.
		if (f.exists()) {
			try {
				FileInputStream fis = new FileInputStream(f);			
				Drawable drawable = Drawable.createFromStream(fis, "src");
				fis.close();
				return drawable;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else {
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				URL url = new URL(imageUrl);
				URLConnection conn = url.openConnection();
				conn.connect();
				is = conn.getInputStream();
				
				fos = new FileOutputStream(f);
				
				int data = is.read();
				
				while (data != -1) {
					fos.write(data);
					data = is.read();
				}
				fos.close();
				is.close();
				
				// createFromPath decodes the file just written and returns null if Android cannot
				// decode it as an image.
				return Drawable.createFromPath(f.toString());
				
			} catch (IOException e) {
				e.printStackTrace();
				// a truncated copy is not kept as the cached image
				f.delete();
				try {
					if (fos != null)
						fos.close();
					if (is != null)
						is.close();
				} catch (IOException e1) {
				}
			}
		}
		return null;
	}
	//html解码
	public static String htmldecode(String str) {
		// Only the exact lowercase tags <p> and <br> become CRLF line breaks; variants such as
		// <BR> or <br/> and all other tags pass through.
		return str.replaceAll("<p>", "\r\n").replaceAll("<br>", "\r\n")
				.replaceAll("&nbsp;", " ");
	}
	//*Unicode处理成汉字
	public static String u2c(String str) {
		// Two fixed entities are replaced first, then decimal entities of exactly five digits,
		// such as &#12345;, become the char with that code; four- or six-digit entities stay as
		// they are.
		String s = str.replace("&nbsp;", " ").replace("&#8231;", "·");
		if(s.indexOf("&#")>=0){
			Pattern unicodePattern = Pattern.compile("&#[\\d]{5};");
	
			Matcher matcher = unicodePattern.matcher(s);
			// The matcher keeps scanning the string it was created on even as s is reassigned, and
			// replaceAll swaps every copy of an entity at its first match, so later repeats find
			// nothing left to change.
			while (matcher.find()) {
				String f = matcher.group();
				String r = f.replace("&#", "").replace(";", "");
				String c=String.valueOf((char)Integer.parseInt(r));
				if (r != null && r.length() > 0)
					s=s.replaceAll(f, c);
			}
			return s;
		}else{
			return s;
		}
	}
	//汉字处理成Unicode
    public static String c2u(String ars) {
        // Only the first character is encoded, as a backslash, the letter u and its hex code
        // without zero padding; for example 'A' gives u41 after the backslash. An empty argument
        // makes charAt throw.
        String Ucode = "\\u" + Integer.toHexString(ars.charAt(0));
        return Ucode;
    }
    // *取S1里S2出现的次数
	public static int getCount(String s1, String s2) {
		int count = 0;
		if (s1.length() >= s2.length()) {
			for (int i = 0, n = s1.length(); i < n; i++) {
				int temp = s1.indexOf(s2);
				if (temp >= 0) {
					count++;
					s1 = s1.substring(temp + 1);
				}
			}
		}
		return count;
	}
	//简转繁
	public static String j2f(String str) {
		if (str != null && !str.isEmpty()) {
			for (int i = 0; i < str.length(); i++) {
				int j = _gb.indexOf(str.substring(i, i + 1));
				if (j != -1) {
					str = str.replace(_gb.substring(j, j + 1),
							_big5.substring(j, j + 1));
				}
			}
		} else
			str = "";
		return str;
	}
	//繁转简
	public static String  f2j(String str) {
		if (str != null && !str.isEmpty()) {
			for (int i = 0; i < str.length(); i++) {
				int j = _big5.indexOf(str.substring(i, i + 1));
				if (j != -1) {
					str = str.replace(_big5.substring(j, j + 1),
							_gb.substring(j, j + 1));
				}
			}
		}else
			str = "";
		return str;
	}
	/**
	 * Lowercases the locale's string form, so zh_CN becomes zh_cn and en_US becomes en_us.
	 */
	public static String  getLang(Context context) {
		Locale locale = context.getResources().getConfiguration().locale;
		String language = locale.toString().toLowerCase();
		return language;
	}
	public static boolean isGB(Context context) {
		// True only when that string ends in zh_cn, as it does for the zh language with the CN
		// country.
		return getLang(context).endsWith("zh_cn");
	}
}
