// weatherlib's missing provider type: the OpenWeatherMap provider, its weather and icon URLs sent to the app's host setting instead of a fixed outside address.
package com.survivingwithandroid.weather.lib.provider.openweathermap;

import com.survivingwithandroid.weather.lib.exception.ApiKeyRequiredException;
import com.survivingwithandroid.weather.lib.request.WeatherRequest;

import app.iptv.config.AppConfig;
import app.iptv.config.ServerConfig;

public class OpenweathermapSafeProviderType extends OpenweathermapProviderType {

    @Override
    public String getProviderClass() {
        return Provider.class.getName();
    }

    public static class Provider extends OpenweathermapProvider {

        private static String local(String url) {
            return url.replaceFirst("^http://(api\\.)?openweathermap\\.org", "http://" + AppConfig.host + ":" + ServerConfig.httpPort);
        }

        @Override
        public String getQueryCurrentWeatherURL(WeatherRequest request) throws ApiKeyRequiredException {
            return local(super.getQueryCurrentWeatherURL(request));
        }

        @Override
        public String getQueryImageURL(String icon) throws ApiKeyRequiredException {
            return local(super.getQueryImageURL(icon));
        }
    }
}
