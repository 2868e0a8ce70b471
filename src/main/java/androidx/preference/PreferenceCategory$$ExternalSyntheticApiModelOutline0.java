/*
 * Static factory helpers that each return a fresh Android platform object, mostly ad-selection
 * builders and requests, along with ad data, ad filters and accessibility touch-delegate info,
 * plus one setter for an EditorInfo field. Each method forwards its arguments unchanged to one
 * constructor or field, with no checks. Nothing is shared between calls, so they can be used in
 * any order. Callers must still call build() on the returned builders themselves.
 */
package androidx.preference;

import android.adservices.adselection.AdSelectionConfig;
import android.adservices.adselection.AdSelectionFromOutcomesConfig;
import android.adservices.adselection.GetAdSelectionDataRequest;
import android.adservices.adselection.PersistAdSelectionResultRequest;
import android.adservices.adselection.ReportEventRequest;
import android.adservices.adselection.ReportImpressionRequest;
import android.adservices.adselection.UpdateAdCounterHistogramRequest;
import android.adservices.common.AdData;
import android.adservices.common.AdFilters;
import android.adservices.common.AdTechIdentifier;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import java.util.Map;

/**
 * Every member is static and holds no state.
 */
public final class PreferenceCategory$$ExternalSyntheticApiModelOutline0 {
    public static AdSelectionConfig.Builder newAdSelectionConfigBuilder() {
        return new AdSelectionConfig.Builder();
    }

    public static AdSelectionFromOutcomesConfig.Builder newAdSelectionFromOutcomesConfigBuilder() {
        return new AdSelectionFromOutcomesConfig.Builder();
    }

    public static GetAdSelectionDataRequest.Builder newGetAdSelectionDataRequestBuilder() {
        return new GetAdSelectionDataRequest.Builder();
    }

    public static PersistAdSelectionResultRequest.Builder newPersistAdSelectionResultRequestBuilder() {
        return new PersistAdSelectionResultRequest.Builder();
    }

    /**
     * The four arguments go to the builder constructor in the same order. The caller gets a
     * builder, not a finished request.
     */
    public static ReportEventRequest.Builder newReportEventRequestBuilder(long adSelectionId, String eventKey, String eventData, int reportingDestinations) {
        return new ReportEventRequest.Builder(adSelectionId, eventKey, eventData, reportingDestinations);
    }

    public static ReportImpressionRequest newReportImpressionRequest(long adSelectionId) {
        return new ReportImpressionRequest(adSelectionId);
    }

    /**
     * Same as the single-argument form, except that adSelectionConfig is also passed to the
     * constructor.
     */
    public static ReportImpressionRequest newReportImpressionRequestWithConfig(long adSelectionId, AdSelectionConfig adSelectionConfig) {
        return new ReportImpressionRequest(adSelectionId, adSelectionConfig);
    }

    public static UpdateAdCounterHistogramRequest.Builder newUpdateAdCounterHistogramRequestBuilder(long adSelectionId, int adEventType, AdTechIdentifier adTechIdentifier) {
        return new UpdateAdCounterHistogramRequest.Builder(adSelectionId, adEventType, adTechIdentifier);
    }

    public static AdData.Builder newAdDataBuilder() {
        return new AdData.Builder();
    }

    public static AdFilters.Builder newAdFiltersBuilder() {
        return new AdFilters.Builder();
    }

    /**
     * The map is raw, so its key and value types are not checked here. It goes straight to the
     * TouchDelegateInfo constructor.
     */
    public static AccessibilityNodeInfo.TouchDelegateInfo newTouchDelegateInfo(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    /**
     * Empty body, like doNothing and emptyStub: calling it has no effect.
     */
    public static void noOp() {
    }

    /**
     * Stores the array reference itself, so later changes to the caller's array show through
     * editorInfo, and passing null sets the field to null.
     */
    public static void setContentMimeTypes(EditorInfo editorInfo, String[] contentMimeTypes) {
        editorInfo.contentMimeTypes = contentMimeTypes;
    }

    public static void doNothing() {
    }

    public static void emptyStub() {
    }
}
