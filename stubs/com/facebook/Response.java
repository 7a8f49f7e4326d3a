/*
 * Stand-in for the Facebook SDK's Graph Response (sign-in service, not reachable here). The callers
 * only receive it beside the user, so it carries nothing.
 */
package com.facebook;

public class Response {
}
