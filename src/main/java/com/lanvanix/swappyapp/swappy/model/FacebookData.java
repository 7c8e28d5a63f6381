/*
 * A plain profile holder filled by JsonParser. parseFacebookUserInfo sets every field except
 * birthday. parseLoginResponse sets only id, first name and profile picture, so the other fields
 * stay null.
 */
package com.lanvanix.swappyapp.swappy.model;

public class FacebookData {

    private String id;
    private String firstName;
    private String lastName;
    private String email;
    /**
     * This holds the code that parseFacebookUserInfo writes, not the raw gender word: "1" for
     * male, "2" for female, "0" for anything else.
     */
    private String sex;
    private String birthday;
    /**
     * This is a url string, left null when the profile JSON has no picture.data object.
     */
    private String profilePicture;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getProfilePicture() {
        return profilePicture;
    }

    public void setProfilePicture(String profilePicture) {
        this.profilePicture = profilePicture;
    }
}
