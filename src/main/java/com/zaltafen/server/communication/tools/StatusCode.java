package com.zaltafen.server.communication.tools;

/**
 * Describes a few status code constants for easy reading
 */
public class StatusCode {

    /** Success status */
    public static final int STATUS_CODE_200 = 200;

    /** Not modified status */
    public static final int STATUS_CODE_304 = 304;

    /**
     * AbsRequest.checkErrorCodes treats these codes, from 400 to 500, as errors. It does not treat
     * 200 and 304 as errors.
     */
    public static final int STATUS_CODE_400 = 400;

    public static final int STATUS_CODE_401 = 401;

    public static final int STATUS_CODE_404 = 404;

    public static final int STATUS_CODE_406 = 406;

    public static final int STATUS_CODE_422 = 422;

    public static final int STATUS_CODE_500 = 500;

}
