/*
 * Stand-in for Google Mobile Ads (not available here): no network work; a load with an ad unit id
 * fills with a plain ad, a load without one fails as an invalid request.
 */
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

public class RequestConfiguration
{
	public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED = -1;
	public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE = 0;
	public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE = 1;
	public static final int TAG_FOR_UNDER_AGE_OF_CONSENT_UNSPECIFIED = -1;
	public static final int TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE = 0;
	public static final int TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE = 1;
	public static final String MAX_AD_CONTENT_RATING_G = "G";
	public static final String MAX_AD_CONTENT_RATING_PG = "PG";
	public static final String MAX_AD_CONTENT_RATING_T = "T";
	public static final String MAX_AD_CONTENT_RATING_MA = "MA";

	private final int tagForChildDirectedTreatment;
	private final int tagForUnderAgeOfConsent;
	private final String maxAdContentRating;
	private final List<String> testDeviceIds;

	private RequestConfiguration(Builder builder)
	{
		tagForChildDirectedTreatment = builder.tagForChildDirectedTreatment;
		tagForUnderAgeOfConsent = builder.tagForUnderAgeOfConsent;
		maxAdContentRating = builder.maxAdContentRating;
		testDeviceIds = new ArrayList<>(builder.testDeviceIds);
	}

	public int getTagForChildDirectedTreatment() { return tagForChildDirectedTreatment; }
	public int getTagForUnderAgeOfConsent() { return tagForUnderAgeOfConsent; }
	public String getMaxAdContentRating() { return maxAdContentRating; }
	public List<String> getTestDeviceIds() { return testDeviceIds; }

	public Builder toBuilder()
	{
		return new Builder()
			.setTagForChildDirectedTreatment(tagForChildDirectedTreatment)
			.setTagForUnderAgeOfConsent(tagForUnderAgeOfConsent)
			.setMaxAdContentRating(maxAdContentRating)
			.setTestDeviceIds(testDeviceIds);
	}

	public static class Builder
	{
		private int tagForChildDirectedTreatment = TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED;
		private int tagForUnderAgeOfConsent = TAG_FOR_UNDER_AGE_OF_CONSENT_UNSPECIFIED;
		private String maxAdContentRating = "";
		private List<String> testDeviceIds = new ArrayList<>();

		/**
		 * Any int is kept in this stub, unlike the SDK, which logs a warning and ignores a value
		 * other than -1, 0 or 1; the next setter is the same.
		 */
		public Builder setTagForChildDirectedTreatment(int tag) { tagForChildDirectedTreatment = tag; return this; }
		public Builder setTagForUnderAgeOfConsent(int tag) { tagForUnderAgeOfConsent = tag; return this; }
		public Builder setMaxAdContentRating(String rating) { maxAdContentRating = rating; return this; }
		/**
		 * A null list throws here, unlike the SDK, which clears the ids.
		 */
		public Builder setTestDeviceIds(List<String> ids) { testDeviceIds = new ArrayList<>(ids); return this; }

		public RequestConfiguration build()
		{
			return new RequestConfiguration(this);
		}
	}
}
