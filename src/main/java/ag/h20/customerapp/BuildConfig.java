package ag.h20.customerapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ag.h20.customerapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 8;
  public static final String VERSION_NAME = "1.0.7";
  public static final String COGNITO_REGION = "us-east-1";
  public static final String COGNITO_USER_POOL_ID = "YOUR_COGNITO_USER_POOL_ID";
  public static final String COGNITO_CLIENT_ID = "YOUR_COGNITO_CLIENT_ID";
  public static final String COGNITO_IDENTITY_POOL_ID = "YOUR_COGNITO_IDENTITY_POOL_ID";
}
