// Stand-in for the Firebase Realtime Database client (not served by the registries); see README.
// The in-process tree never refuses a read or write, so no error is ever raised.
package com.google.firebase.database;

public class DatabaseError {
}
