/*
 * Exception for a failed YouTube API call; its message keeps only the first 400 characters of
 * details.
 */
package com.dalberix.mobile.youtube

class ApiFailure(stage: String, val code: Int, val details: String) :
    RuntimeException("YouTube API call failed [$stage] HTTP $code: ${details.take(400)}")
