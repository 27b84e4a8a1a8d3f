/*
 * Feeds GPS fixes through the shadowed LocationManager into the BaduLocationProvider singleton and
 * records every Address it hands to the listener. Each fix is stamped 15 minutes after the one
 * before. The provider passes on the first fix, and after that only fixes far enough from the one
 * it compares against. getDistance is checked in kilometres against known places.
 */
package com.prisario;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.galrania.core.services.location.Address;
import com.galrania.core.services.location.BaduLocationProvider;
import com.galrania.core.services.location.LocationListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LocationTest extends AppTest {
	private static final double[] BEIJING = { 39.9042, 116.4074 };
	private static final double[] SHANGHAI = { 31.2304, 121.4737 }; // about 1068 km away
	private final List<Address> heard = new ArrayList<Address>();
	private BaduLocationProvider provider;
	/**
	 * The fake clock in milliseconds; each fix adds 15 minutes to it.
	 */
	private long time = 1000000;

	@Before
	public void startProvider() {
		provider = BaduLocationProvider.getInstance();
		// A one-element listener array whose listener appends each Address to heard.
		provider.addLocationListener(new LocationListener[] { heard::add });
		provider.start();
	}

	@After
	public void stopProvider() {
		// Stopped after each test so the singleton does not keep listening into the next one.
		provider.stop();
	}

	/** A GPS fix at that place, moved north by the given metres. */
	private void fix(double[] place, double northMetres) throws InterruptedException {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		// One degree of latitude is about 111195 m, so 500 m north adds about 0.0045 degrees.
		l.setLatitude(place[0] + northMetres / 111195.0);
		l.setLongitude(place[1]);
		l.setTime(time += 15 * 60 * 1000); // beyond the provider's 10-minute scan span
		// The elapsed-realtime stamp is taken from the same clock, converted to nanoseconds.
		l.setElapsedRealtimeNanos(time * 1000000L);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(l);
		idleFor(10);
		Thread.sleep(2); // the provider stamps its fixes with the clock
	}

	// The first fix reaches the listeners, later ones only when they moved far enough
	@Test
	public void listenersGetTheFirstFixAndFarMoves() throws Exception {
		fix(BEIJING, 0);
		assertEquals(1, heard.size());
		assertEquals(BEIJING[0], heard.get(0).getLatitude(), 1e-9);
		fix(BEIJING, 500);
		// 500 m is too short a move to reach the listener.
		assertEquals(1, heard.size());
		fix(BEIJING, 5000); // 4.5 km on: far enough
		assertEquals(2, heard.size());
		fix(SHANGHAI, 0);
		assertEquals(3, heard.size());
		assertEquals(SHANGHAI[1], heard.get(2).getLongitude(), 1e-9);
	}

	// Rule: once both slots are full a fix is compared with the latest one, in km
	@Test
	public void movesAreMeasuredFromTheLatestFixInKilometres() throws Exception {
		fix(BEIJING, 0);
		fix(BEIJING, 300);
		fix(SHANGHAI, 0); // slots full from here on
		fix(SHANGHAI, 300);
		fix(SHANGHAI, 600);
		fix(BEIJING, 0);
		// Worked: heard holds Beijing, Shanghai and then Beijing again; the 300 m and 600 m moves
		// stayed below the threshold.
		assertEquals(3, heard.size());
		assertEquals(BEIJING[0], heard.get(2).getLatitude(), 1e-9);
		double km = BaduLocationProvider.getDistance(heard.get(0), heard.get(1));
		assertEquals(1068, km, 5);
		// Worked: 300 m north of the first Beijing fix measures 0.3 km.
		assertEquals(0.3, BaduLocationProvider.getDistance(heard.get(0), place(BEIJING[0] + 300 / 111195.0)), 0.001);
	}

	private static Address place(double latitude) {
		Address a = new Address();
		a.setLatitude(latitude);
		a.setLongitude(BEIJING[1]);
		return a;
	}
}
