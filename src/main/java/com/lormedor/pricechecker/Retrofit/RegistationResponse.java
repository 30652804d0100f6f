package com.lormedor.pricechecker.Retrofit;

/**
 * The server's answer is not read, only its arrival.
 */
public class RegistationResponse {
}
