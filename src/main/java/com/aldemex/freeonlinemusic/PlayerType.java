/*
 * Declares a single-constant enum of player kinds, STREAM.
 */
package com.aldemex.freeonlinemusic;

public enum PlayerType { STREAM }
