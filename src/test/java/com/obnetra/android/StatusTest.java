package com.obnetra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obnetra.android.utilities.Hosts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatusTest {

	@Before
	public void setUp() {
		TestSupport.reset();
	}

	@Test
	public void stageSwitchMovesEveryHostAndBack() {
		assertFalse(Status.isStage());
		assertEquals("http://vidshare.example/api2/", Hosts.api2());
		Status.changeStageMode();
		assertTrue(Status.isStage());
		assertEquals("http://stage.vidshare.example/api2/", Hosts.api2());
		assertEquals("edge2.stage.vidshare.example", Hosts.edge());
		Status.changeStageMode();
		assertEquals("edge.vidshare.example", Hosts.edge());
	}
}
