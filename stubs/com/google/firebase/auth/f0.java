/* Stand-in for Firebase Auth's UserInfo (obfuscated name f0). */
package com.google.firebase.auth;

public interface f0 {

    /** getProviderId */
    String M();

    /** getUid */
    String q();
}
