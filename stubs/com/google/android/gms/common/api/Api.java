// Stand-in for Google Play services' Api: a plain holder naming an API for GoogleApiClient.
package com.google.android.gms.common.api;

/**
 * Empty and not generic here, unlike Play services' Api<O>.
 */
public class Api {
}
