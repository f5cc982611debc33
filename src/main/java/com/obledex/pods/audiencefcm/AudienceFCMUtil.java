/*
 * Declares an empty class that has no fields or methods.
 */
package com.obledex.pods.audiencefcm;

public class AudienceFCMUtil {
}
