/*
 * Checks AppConfig.sameAddress against expected results for equal, different, null and
 * domain-qualified user addresses. runTests invokes testEqualId, which groups its assertions under
 * startTest labels, so each later assertion runs under the most recent label.
 */
package com.oz.mobile.imtest;

import unnamed.AppConfig;
import unnamed.TestMidlet;

public class TestEngine extends TestMidlet {

	public TestEngine() {
	}


	/**
	 * Left empty because the only test calls the static sameAddress, which needs no instance
	 * state.
	 */
	public final void init() throws Exception {
	}


	public final void tearDown() throws Exception {
	}


	public final void runTests() throws Exception {
		testEqualId();
	}


	public final void testEqualId() throws Exception {
		startTest("test_equalId");

		startTest("test_equalId - Normal behaviour (positive)");
		
		//Good combinations
		assertTrue(AppConfig.sameAddress(null, null));
		assertTrue(AppConfig.sameAddress("", ""));
		assertTrue(AppConfig.sameAddress("a", "a"));
		assertTrue(AppConfig.sameAddress("the-user", "the-user"));
		// A missing domain and an empty domain after '@' are expected to compare as equal.
		assertTrue(AppConfig.sameAddress("the-user", "the-user@"));
		assertTrue(AppConfig.sameAddress("the-user@", "the-user@"));
		assertTrue(AppConfig.sameAddress("the-user@withdomain", "the-user@withdomain"));

		startTest("test_equalId - Normal behaviour (negative)");

		//Should differ
		assertFalse(AppConfig.sameAddress("A", "a"));
		assertFalse(AppConfig.sameAddress("testingCaseSensitivity", "TestingCaseSensitivity"));
		assertFalse(AppConfig.sameAddress("the-user", "other-user"));
		assertFalse(AppConfig.sameAddress("the-user1", "the-user2"));
		assertFalse(AppConfig.sameAddress("1user", "2user"));
		assertFalse(AppConfig.sameAddress("a", "b"));
		assertFalse(AppConfig.sameAddress("a", ""));
		assertFalse(AppConfig.sameAddress("the-user", ""));
		// Null is expected to match only another null.
		assertFalse(AppConfig.sameAddress(null, "the-user"));
		assertFalse(AppConfig.sameAddress("the-user@domain", null));

		startTest("test_equalId - WV specific behaviour");

		// A bare user name is expected to match that user at any domain, whichever side carries
		// the domain.
		assertTrue(AppConfig.sameAddress("the-user", "the-user@the-domain"));
		assertTrue(AppConfig.sameAddress("the-user@other.com", "the-user"));
		assertFalse(AppConfig.sameAddress("the-user@other.com", "the-user2"));
		assertFalse(AppConfig.sameAddress("the-user@other.com", "the-user2@other.com"));

		startTest("test_equalId - Watch out for different domains");

		// When both sides name a non-empty domain, those domains must also agree.
		assertFalse(AppConfig.sameAddress("the-user@foo", "the-user@bar"));
		assertFalse(AppConfig.sameAddress("the-user@a", "the-user@b"));
		assertFalse(AppConfig.sameAddress("the-user@a.com", "the-user@b.com"));
		// An empty domain behaves like no domain, so it matches any domain.
		assertTrue(AppConfig.sameAddress("the-user@", "the-user@anywhere"));
		assertFalse(AppConfig.sameAddress("the-user@foo", "the-user2@bar"));
		assertFalse(AppConfig.sameAddress("the-user@foo", "the-user2@foo"));
	}

}
