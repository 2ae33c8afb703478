/*
 * Declares an empty class with no fields or methods.
 */
package com.dalmeria.studio;

public class FacebookHelper {
}
