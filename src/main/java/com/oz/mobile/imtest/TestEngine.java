package com.oz.mobile.imtest;

import unnamed.AppConfig;
import unnamed.TestMidlet;

public class TestEngine extends TestMidlet {

	public TestEngine() {
	}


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
		assertTrue2(AppConfig.sameAddress(null, null));
		assertTrue2(AppConfig.sameAddress("", ""));
		assertTrue2(AppConfig.sameAddress("a", "a"));
		assertTrue2(AppConfig.sameAddress("the-user", "the-user"));
		assertTrue2(AppConfig.sameAddress("the-user", "the-user@"));
		assertTrue2(AppConfig.sameAddress("the-user@", "the-user@"));
		assertTrue2(AppConfig.sameAddress("the-user@withdomain", "the-user@withdomain"));

		startTest("test_equalId - Normal behaviour (negative)");

		//Should differ
		assertFalse2(AppConfig.sameAddress("A", "a"));
		assertFalse2(AppConfig.sameAddress("testingCaseSensitivity", "TestingCaseSensitivity"));
		assertFalse2(AppConfig.sameAddress("the-user", "other-user"));
		assertFalse2(AppConfig.sameAddress("the-user1", "the-user2"));
		assertFalse2(AppConfig.sameAddress("1user", "2user"));
		assertFalse2(AppConfig.sameAddress("a", "b"));
		assertFalse2(AppConfig.sameAddress("a", ""));
		assertFalse2(AppConfig.sameAddress("the-user", ""));
		assertFalse2(AppConfig.sameAddress(null, "the-user"));
		assertFalse2(AppConfig.sameAddress("the-user@domain", null));

		startTest("test_equalId - WV specific behaviour");

		assertTrue2(AppConfig.sameAddress("the-user", "the-user@the-domain"));
		assertTrue2(AppConfig.sameAddress("the-user@other.com", "the-user"));
		assertFalse2(AppConfig.sameAddress("the-user@other.com", "the-user2"));
		assertFalse2(AppConfig.sameAddress("the-user@other.com", "the-user2@other.com"));

		startTest("test_equalId - Watch out for different domains");

		assertFalse2(AppConfig.sameAddress("the-user@foo", "the-user@bar"));
		assertFalse2(AppConfig.sameAddress("the-user@a", "the-user@b"));
		assertFalse2(AppConfig.sameAddress("the-user@a.com", "the-user@b.com"));
		assertTrue2(AppConfig.sameAddress("the-user@", "the-user@anywhere"));
		assertFalse2(AppConfig.sameAddress("the-user@foo", "the-user2@bar"));
		assertFalse2(AppConfig.sameAddress("the-user@foo", "the-user2@foo"));
	}

}
