package net.valvizo.ask.data.source;

// Java, so that its callers may take the parameters as nullable or not.
public interface UserLoginStatusInterface {
    void onLogin();
    void onUserInfoRegister();
    void onLogOut();
    void onFailure(String error);
}
