package net.valvizo.ask.data.source;

// Java, so that its callers may take the parameters as nullable or not.
public interface UserTokenInterface {
    void onSuccess(String token);
    void onFailure(String error);
    void onNoCurrentUser();
}
