package com.Ralravik;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void fragmentStarts() {
		MainFragmentActivity a = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		assertNotNull(a);
	}
	@Test
	public void mainStarts() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(16, a.getSupportActionBar().getTabCount());
	}
}
