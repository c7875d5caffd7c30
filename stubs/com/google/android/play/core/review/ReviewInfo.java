/* Stand-in for Play in-app review's ReviewInfo; none is ever given here. */
package com.google.android.play.core.review;

public class ReviewInfo {
}
