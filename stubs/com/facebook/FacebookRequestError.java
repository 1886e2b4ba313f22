// Stand-in for the Facebook SDK's FacebookRequestError: the local account refused a request.
package com.facebook;

public class FacebookRequestError {
}
