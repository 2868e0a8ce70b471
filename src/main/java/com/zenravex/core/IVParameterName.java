package com.zenravex.core;

/** The names an event's parameters are sent under. */
public enum IVParameterName
{
    Value,
    ScreenName,
    Item,
    Currency,
    Price
}
