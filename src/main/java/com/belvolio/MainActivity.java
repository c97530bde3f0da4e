package com.belvolio;

/** Names the preferences file that holds the push registration. */
public class MainActivity {
}
