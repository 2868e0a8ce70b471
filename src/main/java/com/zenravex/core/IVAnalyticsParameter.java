/*
 * Pairs a parameter name with a String, int, float or boolean value. Analytics.logEvent keys each
 * value by the name's constant, so the constructor chosen sets the value's JSON type. A NaN float
 * makes logEvent drop the whole event.
 */
package com.zenravex.core;

/** One named value of an analytics event. */
public class IVAnalyticsParameter
{
    public final IVParameterName name;
    public final Object value;

    public IVAnalyticsParameter(IVParameterName name, String value)
    {
        this.name = name;
        this.value = value;
    }

    public IVAnalyticsParameter(IVParameterName name, int value)
    {
        this.name = name;
        this.value = value;
    }

    public IVAnalyticsParameter(IVParameterName name, float value)
    {
        this.name = name;
        this.value = value;
    }

    public IVAnalyticsParameter(IVParameterName name, boolean value)
    {
        this.name = name;
        this.value = value;
    }
}
