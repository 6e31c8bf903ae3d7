// weatherlib's missing provider type: the OpenWeatherMap provider as weatherlib 1.6.0 has it.
package com.survivingwithandroid.weather.lib.provider.openweathermap;

public class OpenweathermapSafeProviderType extends OpenweathermapProviderType {
}
