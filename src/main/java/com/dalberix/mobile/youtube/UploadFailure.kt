/*
 * Exception for a failed upload step; its message keeps only the first 400 characters of details.
 */
package com.dalberix.mobile.youtube

class UploadFailure(stage: String, val code: Int, val details: String) :
    RuntimeException("YouTube upload failed at [$stage] HTTP $code: ${details.take(400)}")
