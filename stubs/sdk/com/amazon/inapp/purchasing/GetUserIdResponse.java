package com.amazon.inapp.purchasing;

/**
 * Stand-in of the Amazon in-app purchasing answer to a user id request.
 */
public class GetUserIdResponse {

    public enum GetUserIdRequestStatus {
        SUCCESSFUL, FAILED
    }

    private final String requestId;
    private final GetUserIdRequestStatus userIdRequestStatus;
    private final String userId;

    public GetUserIdResponse(String requestId, GetUserIdRequestStatus userIdRequestStatus, String userId) {
        this.requestId = requestId;
        this.userIdRequestStatus = userIdRequestStatus;
        this.userId = userId;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getUserId() {
        return userId;
    }
}
