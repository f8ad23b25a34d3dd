// Stand-in for the Facebook SDK's FacebookCallback: Facebook's sign-in and Graph services can't be reached from here.
package com.facebook;

/** The outcome of a Facebook operation such as a login. */
public interface FacebookCallback<T> {

    void onSuccess(T result);

    void onCancel();

    void onError(FacebookException error);
}
