/*
 * Runs three Uri checks from UriTest once, on creation, with no layout of its own.
 */
package ru.selrotor.application;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import ru.selrotor.provider.UriTest;

public class UriTestings extends FragmentActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		UriTest.testBuildUponEncodedOpaqueUri();
		UriTest.testBuildUponOpaqueUri();
		UriTest.testQueryParameters();
	}
}
