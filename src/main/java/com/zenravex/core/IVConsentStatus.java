/*
 * The consent states; the form stores Obtained or Declined.
 */
package com.zenravex.core;

public enum IVConsentStatus
{
    NotRequired,
    Required,
    Obtained,
    Declined
}
