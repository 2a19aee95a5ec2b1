/*
 * Declares an empty class with no members.
 */
package com.dortafen.client;

public class Issues {

}
