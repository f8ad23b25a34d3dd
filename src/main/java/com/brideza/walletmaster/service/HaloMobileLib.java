/*
 * Holds app-wide configuration and the Android Context in one static instance. initialize creates
 * that instance and getLib returns it, so getLib gives null before the first initialize, and a
 * later initialize replaces the instance. Besides plain getters, it builds a user-agent string
 * from the stored fields.
 */
package com.brideza.walletmaster.service;

import android.content.Context;

public class HaloMobileLib {
	private static HaloMobileLib shared;
	private String baseUrl;
	private String applicationName;
	private String applicationVersion;
	private String platform;
	private String platformVersion;
	private String packageName;
	Context context;

	public static HaloMobileLib getLib() {
		return HaloMobileLib.shared;
	}

	public static HaloMobileLib initialize(String baseUrl, String applicationName,
									 String applicationVersion, String platform, String platformVersion,
									 String packageName, Context context) {
		HaloMobileLib.shared = new HaloMobileLib(baseUrl, applicationName,
				applicationVersion, platform, platformVersion, packageName, context);
		return HaloMobileLib.shared;
	}

	public HaloMobileLib(String baseUrl, String applicationName,
						 String applicationVersion, String platform, String platformVersion,
						 String packageName, Context context) {
		this.baseUrl = baseUrl;
		this.applicationName = applicationName;
		this.applicationVersion = applicationVersion;
		this.platform = platform;
		this.platformVersion = platformVersion;
		this.packageName = packageName;
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	public String getBaseUrl() {
		return this.baseUrl;
	}

	public String getApplicationName() {
		return this.applicationName;
	}

	public String getApplicationVersion() {
		return this.applicationVersion;
	}

	public String getPlatform() {
		return this.platform;
	}

	public String getPlatformVersion() {
		return this.platformVersion;
	}

	public String getPackageName() {
		return this.packageName;
	}

	/**
	 * Builds applicationName/applicationVersion (platform/platformVersion) followed by the second
	 * dot-separated part of packageName. For packageName "com.example.app" that last part is
	 * "example". packageName needs at least one dot, or the index [1] throws.
	 */
	public String getUserAgent() {
		String[] packageNameElements = this.packageName.split("\\.");
		String company = packageNameElements[1];

		StringBuilder userAgentStringBuilder = new StringBuilder();
		userAgentStringBuilder.append(this.applicationName)
				.append("/")
				.append(this.applicationVersion)
				.append(" (")
				.append(this.platform)
				.append("/")
				.append(this.platformVersion)
				.append(") ")
				.append(company);

		return userAgentStringBuilder.toString();
	}

}
