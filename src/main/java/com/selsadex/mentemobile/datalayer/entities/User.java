package com.selsadex.mentemobile.datalayer.entities;

import android.content.Context;
import android.util.Log;

import com.selsadex.mentemobile.datalayer.UsersDataAccess;

import java.util.Date;

/**
 * Holder for the account's profile and credentials. The static methods wrap UsersDataAccess and
 * turn any exception from it into -1, null, 0 or false.
 */
public class User {
    private String Name;
    private String Surname;
    private String Gender;
    private String ContactNumber;
    private String Email;
    private String MedicalCondition;
    private String Username;
    private String Password;
    private String SecurityAnswer;
    private String SerialNumber;
    private String Pin;
    private String Message;
    private String OldPassword;
    private String NewPassword;
    private String Token;
    private int CountryID;
    private int RegionID;
    private int SecurityQuestionID;
    private boolean RawEEG;
    private boolean IsTCUpdated;

    // Tag used to display info in LogCat.
    private static final String LOG_TAG = "User";

    /**
     * No constructor sets Result or Message. They hold 0 and null until their setters are called.
     */
    private int Result;

    private Date DateOfBirth;
    private int ID;
    private int UserTypeID;
    private int ProductID;

    /**
     * This is the empty constructor.
     */
    public User () {}

    /**
     * Only the token and both passwords are set; every other field stays null, 0 or false.
     */
    public User (String token, String newPassword, String oldPassword) {
        this.Token = token;
        this.NewPassword = newPassword;
        this.OldPassword = oldPassword;
    }

    /**
     * This overload sets ID, UserTypeID and ProductID, but IsTCUpdated stays false and Token stays
     * null.
     */
    public User(String name, String surname, String gender, String contactNumber, String email,
                String medicalCondition, String username, String password, String securityAnswer,
                String serialNumber, String pin, Date dateOfBirth, int ID, int countryID,
                int regionID, int userTypeID, int productID,
                int securityQuestionID, boolean rawEEG) {
        this.Name = name;
        this.Surname = surname;
        this.Gender = gender;
        this.ContactNumber = contactNumber;
        this.Email = email;
        this.MedicalCondition = medicalCondition;
        this.Username = username;
        this.Password = password;
        this.SecurityAnswer = securityAnswer;
        this.SerialNumber = serialNumber;
        this.Pin = pin;
        this.DateOfBirth = dateOfBirth;
        this.ID = ID;
        this.CountryID = countryID;
        this.RegionID = regionID;
        this.UserTypeID = userTypeID;
        this.ProductID = productID;
        this.SecurityQuestionID = securityQuestionID;
        this.RawEEG = rawEEG;
    }

    // Constructor of a user object
    public User(String name, String surname, String gender, String contactNumber, String email,
                String medicalCondition, String username, String password, String securityAnswer,
                String serialNumber, String pin, Date dateOfBirth, int ID,
                int countryID, int regionID, int securityQuestionID, boolean rawEEG, boolean isTCUpdated) {
        // This overload takes IsTCUpdated in place of UserTypeID and ProductID, and those two stay
        // 0.
        this.Name = name;
        this.Surname = surname;
        this.Gender = gender;
        this.ContactNumber = contactNumber;
        this.Email = email;
        this.MedicalCondition = medicalCondition;
        this.Username = username;
        this.Password = password;
        this.SecurityAnswer = securityAnswer;
        this.SerialNumber = serialNumber;
        this.Pin = pin;
        this.DateOfBirth = dateOfBirth;
        this.ID = ID;
        this.CountryID = countryID;
        this.RegionID = regionID;
        this.SecurityQuestionID = securityQuestionID;
        this.RawEEG = rawEEG;
        this.IsTCUpdated = isTCUpdated;
    }

    /**
     * No ID is taken here, so ID stays 0, along with UserTypeID and ProductID. RawEEG and
     * IsTCUpdated stay false.
     */
    public User(String name, String surname, String gender, String contactNumber, String email,
                String medicalCondition, String username, String password, String securityAnswer,
                String serialNumber, String pin, Date dateOfBirth,
                int countryID, int regionID,
                int securityQuestionID) {
        this.Name = name;
        this.Surname = surname;
        this.Gender = gender;
        this.ContactNumber = contactNumber;
        this.Email = email;
        this.MedicalCondition = medicalCondition;
        this.Username = username;
        this.Password = password;
        this.SecurityAnswer = securityAnswer;
        this.SerialNumber = serialNumber;
        this.Pin = pin;
        this.DateOfBirth = dateOfBirth;
        this.CountryID = countryID;
        this.RegionID = regionID;
        this.SecurityQuestionID = securityQuestionID;
    }

    /**
     * Parameter names equal the field names, so every assignment needs "this."; without it the
     * parameter is assigned to itself and the field stays unset. The order also differs from the
     * other overloads, with DateOfBirth fourth and UserTypeID before ProductID. Since most
     * parameters are Strings or ints, a misordered call still compiles.
     */
    public User(String Name, String Surname, String Gender, Date DateOfBirth, int CountryID,
                int RegionID, int SecurityQuestionID, String SecurityAnswer, String ContactNumber,
                String Email, String Username, String Password, int UserTypeID, int ProductID,
                String MedicalCondition, String SerialNumber, String Pin) {
        this.Name = Name;
        this.Surname = Surname;
        this.Gender = Gender;
        this.ContactNumber = ContactNumber;
        this.Email = Email;
        this.MedicalCondition = MedicalCondition;
        this.Username = Username;
        this.Password = Password;
        this.RegionID = RegionID;
        this.CountryID = CountryID;
        this.DateOfBirth = DateOfBirth;
        this.ProductID = ProductID;
        this.UserTypeID = UserTypeID;
        this.Pin = Pin;
        this.SerialNumber = SerialNumber;
        this.SecurityAnswer = SecurityAnswer;
        this.SecurityQuestionID = SecurityQuestionID;
    }

    /**
     * Email comes before contactNumber here, the reverse of the other overloads. Both are Strings,
     * so a swap compiles silently. Password is not taken; Token is set instead.
     */
    public User(String name, String surname, String gender, String email, String contactNumber,
                String medicalCondition, String username, String token, Date dateOfBirth,
                int countryID, int regionID) {
        this.Name = name;
        this.Surname = surname;
        this.Gender = gender;
        this.Email = email;
        this.ContactNumber = contactNumber;
        this.MedicalCondition = medicalCondition;
        this.Username = username;
        this.Token = token;
        this.DateOfBirth = dateOfBirth;
        this.CountryID = countryID;
        this.RegionID = regionID;
    }

    /**
     * Only the credentials are set; every other field stays null, 0 or false.
     */
    public User(String username, String password) {
        this.Username = username;
        this.Password = password;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        this.Name = name;
    }

    public String getSurname() {
        return Surname;
    }

    public void setSurname(String surname) {
        this.Surname = surname;
    }

    public String getGender() {
        return Gender;
    }

    public void setGender(String gender) {
        this.Gender = gender;
    }

    public String getContactNumber() {
        return ContactNumber;
    }

    public void setContactNumber(String contactNumber) {
        this.ContactNumber = contactNumber;
    }

    public String getEmail() {
        return Email;
    }

    public void setEmail(String email) {
        this.Email = email;
    }

    public String getMedicalCondition() {
        return MedicalCondition;
    }

    public void setMedicalCondition(String medicalCondition) {
        this.MedicalCondition = medicalCondition;
    }

    public String getUsername() {
        return Username;
    }

    public void setUsername(String username) {
        this.Username = username;
    }

    public String getPassword() {
        return Password;
    }

    public void setPassword(String password) {
        this.Password = password;
    }

    public String getSecurityAnswer() {
        return SecurityAnswer;
    }

    public void setSecurityAnswer(String securityAnswer) {
        this.SecurityAnswer = securityAnswer;
    }

    public String getSerialNumber() {
        return SerialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.SerialNumber = serialNumber;
    }

    public String getPin() {
        return Pin;
    }

    public void setPin(String pin) {
        this.Pin = pin;
    }

    public Date getDateOfBirth() {
        return DateOfBirth;
    }

    public void setDateOfBirth(Date dateOfBirth) {
        this.DateOfBirth = dateOfBirth;
    }

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public int getCountryID() {
        return CountryID;
    }

    public void setCountryID(int countryID) {
        this.CountryID = countryID;
    }

    public int getRegionID() {
        return RegionID;
    }

    public void setRegionID(int regionID) {
        this.RegionID = regionID;
    }

    public int getUserTypeID() {
        return UserTypeID;
    }

    public void setUserTypeID(int userTypeID) {
        this.UserTypeID = userTypeID;
    }

    public int getProductID() {
        return ProductID;
    }

    public void setProductID(int productID) {
        this.ProductID = productID;
    }

    public int getSecurityQuestionID() {
        return SecurityQuestionID;
    }

    public void setSecurityQuestionID(int securityQuestionID) {
        this.SecurityQuestionID = securityQuestionID;
    }

    public boolean getRawEEG() {
        return RawEEG;
    }

    public void setRawEEG(boolean rawEEG) {
        this.RawEEG = rawEEG;
    }

    public String getMessage() {
        return Message;
    }

    public void setMessage(String message) {
        this.Message = message;
    }

    public int getResult() {
        return Result;
    }

    public void setResult(int result) {
        this.Result = result;
    }

    public String getOldPassword() {
        return OldPassword;
    }

    public void setOldPassword(String oldPassword) {
        this.OldPassword = oldPassword;
    }

    public String getNewPassword() {
        return NewPassword;
    }

    public void setNewPassword(String newPassword) {
        this.NewPassword = newPassword;
    }

    public String getToken() {
        return Token;
    }

    public void setToken(String token) {
        this.Token = token;
    }

    public boolean isTCUpdated() {
        return IsTCUpdated;
    }

    public void setTCUpdated(boolean TCUpdated) {
        IsTCUpdated = TCUpdated;
    }

    /**
     * This method insert a new user in the database
     * @param context the context of the activity making the call to this method
     * @param user The object is sent by reference allowing to bypass multiple parameters
     * @return new user row id, -1 unsuccessful
     */
    public static long InsertUser(Context context, User user) {
        // This stays -1 only when the data layer throws. Otherwise its value is returned
        // unchanged.
        long userID = -1;

        try {
            // Create an object from the data access layer
            UsersDataAccess userDataAccess = new UsersDataAccess();

            userID = userDataAccess.InsertUser(context, user);

        } catch (Exception e) {
            // If an error is caught, print stack trace
            e.printStackTrace();
        }

        return userID;
    }

    /**
     * This method retrieves the logged in user.
     * @param context the context of the activity making the call to this method
     * @return a user object if available in the database, null if not
     */
    public static User GetUser(Context context) {

        // Null covers both an empty table and a caught exception, so callers cannot tell the two
        // apart.
        User user = null;
        try {
            // Create an object from the data access layer
            UsersDataAccess usersDataAccess = new UsersDataAccess();

            // From the database retrieve the user
            user = usersDataAccess.GetUser(context);

            // A missing user is only logged, not treated as an error.
            if (user == null) {
                // Record this as info
                Log.i(LOG_TAG,"NO User in internal database.");
            }

        } catch (Exception e) {
            // If an error is caught, get and print and stack trace
            String eText = e.getMessage();
            e.printStackTrace();
        }

        return user;
    }

    /**
     * This method deletes all users in the database
     * @param context context of the class
     * @return the count of users deleted
     */
    public static int DeleteAllUsers(Context context) {

        // This removes every user row, not just one. A thrown exception reads as zero deleted.
        int countDeletedUsers = 0;
        try {
            // Create an object from the data access layer
            UsersDataAccess usersDataAccess = new UsersDataAccess();
            countDeletedUsers = usersDataAccess.DeleteAllUsers(context);

            if (countDeletedUsers > 0) {
                // Record this as info
                Log.i(LOG_TAG, countDeletedUsers + " user(s) were deleted from the internal database.");
            }
            else {
                // Record this as info
                Log.i(LOG_TAG, "No users were deleted from the internal database.");
            }
        } catch (Exception e) {
            // If an error is caught, print stack trace
            e.printStackTrace();
        }
        return countDeletedUsers;
    }

    /**
     * This method will update a user's password in the database
     * @param context the context of the activity making the call to this method
     * @param password the new password
     * @param userId user ID whose password is to be updated
     * @return true if passwords were changed
     */
    public static boolean UpdatePassword(Context context, String password, int userId) {

        // Starting at 0 makes a thrown exception report false, the same as when no user row
        // matches userId.
        int countPasswordsUpdated = 0;

        try {
            // Create an object from the data access layer
            UsersDataAccess usersDataAccess = new UsersDataAccess();

            countPasswordsUpdated = usersDataAccess.UpdatePassword(context, password, userId);

        } catch (Exception ex) {
            // If an error is caught, print stack trace
            ex.printStackTrace();

        }

        // If countPasswordsUpdated has more than 0, return True
        return (countPasswordsUpdated > 0);
    }
}
