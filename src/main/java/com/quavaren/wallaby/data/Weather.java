/*
 * Holds the current weather for one city, either from explicit values or parsed from JSON, with
 * the temperature kept as rounded Fahrenheit and Celsius integers converted from Kelvin.
 */
package com.quavaren.wallaby.data;

import org.json.JSONException;
import org.json.JSONObject;

public class Weather {

    private static final String JSON_ID = "id";
    private static final String JSON_CITY = "name";
    private static final String JSON_WEATHER = "weather";
    private static final String JSON_WEATHER_ICON = "icon";
    private static final String JSON_WEATHER_DESCRIPTION = "description";
    private static final String JSON_MAIN = "main";
    private static final String JSON_MAIN_TEMPERATURE = "temp";

    public final long id;
    public final String city;
    public final int temperature;
    public final int celsius;
    public final String icon;
    public final String description;



    /**
     * Takes Kelvin and converts it; e.g. 300 K gives 80 °F (540 − 459.67 = 80.33) and 27 °C (26.85
     * rounded).
     */
    public Weather(long id, String city, String icon, String description, float temperature) {
        this(id, city, icon, description, kelvinToFarenheit(temperature), kelvinToCelsius(temperature));
    }

    /**
     * Takes temperatures that are already converted, with no Kelvin step.
     */
    public Weather(long id, String city, String icon, String description, int temperature, int celsius) {
        this.id = id;
        this.city = city;
        this.icon = icon;
        this.description = description;
        this.temperature = temperature;
        this.celsius = celsius;
    }

    /**
     * Throws an exception if json does not contain valid weather data.
     */
    public Weather(JSONObject json) throws JSONException {
        id = json.getLong(JSON_ID);
        city = json.getString(JSON_CITY);
        // Only the first element of the weather array is used; an empty array makes getJSONObject
        // throw JSONException.
        JSONObject weatherObj = json.getJSONArray(JSON_WEATHER).getJSONObject(0);
        icon = weatherObj.getString(JSON_WEATHER_ICON);
        description = weatherObj.getString(JSON_WEATHER_DESCRIPTION);
        // main.temp is read as Kelvin and narrowed to float before both conversions.
        float temp = (float) json.getJSONObject(JSON_MAIN).getDouble(JSON_MAIN_TEMPERATURE);
        temperature = kelvinToFarenheit(temp);
        celsius = kelvinToCelsius(temp);
    }

    private static int kelvinToFarenheit(float kelvin) {
        return Math.round(kelvin * 9.0f / 5.0f - 459.67f);
    }

    private static int kelvinToCelsius(float kelvin) {
        return Math.round(kelvin - 273.15f);
    }
}
