// Stand-in for the consent SDK's form error.
package com.google.android.ump;

/**
 * The SDK's FormError carries an error code and message.
 */
public class FormError {}
