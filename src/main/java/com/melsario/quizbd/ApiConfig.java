/*
 * Holds constant auth and public API base URLs plus a checkout host; the private constructor
 * blocks instantiation.
 */
package com.melsario.quizbd;

public final class ApiConfig {
    public static final String AUTH_BASE_URL = "https://auth.example/api";
    public static final String PUBLIC_API_BASE_URL = "https://admin.example/api/public";
    public static final String ORABAE_CHECKOUT_HOST = "checkout.example";

    private ApiConfig() {
    }
}
