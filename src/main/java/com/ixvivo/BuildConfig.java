package com.ixvivo;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.ixvivo";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;

  // Version based on: YYYYMMDD_HHmmss
  public static final String VERSION_NAME = "0.38-20260315_024611";
  public static final int VERSION_CODE = 7;

  public static final String RETOOL_PRODUCTS_URL = "https://api.retool.com/v1/workflows/YOUR_WORKFLOW_ID/startTrigger";
  public static final String RETOOL_PRODUCTS_API_KEY = "YOUR_PRODUCTS_API_KEY";

  public static final String RETOOL_INVENTORY_SYNC_URL = "https://hooks.shop.example/webhook/YOUR_WEBHOOK_ID";
  public static final String RETOOL_INVENTORY_SYNC_API_KEY = "YOUR_INVENTORY_SYNC_API_KEY";

  public static final String MQTT_SERVER_URI = "ssl://mqtt.broker.example:8883";
  public static final String MQTT_USERNAME = "YOUR_MQTT_USERNAME";
  public static final String MQTT_PASSWORD = "YOUR_MQTT_PASSWORD";
}
