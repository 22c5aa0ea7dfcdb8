/*
 * Builds the fixed list of security questions from the app's string resources, each paired with a
 * numeric ID. The question text comes from activity.getString, so it follows the device's current
 * language. toString returns that text, so any code that shows a question as a string shows the
 * localized question.
 */
package com.selsadex.mentemobile.datalayer.entities;

import android.app.Activity;

import com.selsadex.mentemobile.R;

import java.util.ArrayList;

public class SecurityQuestion {

    private int SecurityQuestionID;
    private String SecurityQuestion;

    public int getSecurityQuestionID() {
        return SecurityQuestionID;
    }

    public void setSecurityQuestionID(int securityQuestionID) {
        SecurityQuestionID = securityQuestionID;
    }

    public String getSecurityQuestion() {
        return SecurityQuestion;
    }

    public void setSecurityQuestion(String securityQuestion) {
        SecurityQuestion = securityQuestion;
    }

    public SecurityQuestion(int securityQuestionID, String securityQuestion) {
        SecurityQuestionID = securityQuestionID;
        SecurityQuestion = securityQuestion;
    }

    public static ArrayList<SecurityQuestion> GetSecurityQuestions(Activity activity) {

        ArrayList<SecurityQuestion> securityQuestions = new ArrayList<SecurityQuestion>();

        // IDs run from 0 to 6 in list order, so the question at list position i has ID i; entry 0
        // uses the sq_select_question string rather than an actual question.
        securityQuestions.add(new SecurityQuestion(0, activity.getString(R.string.sq_select_question)));
        securityQuestions.add(new SecurityQuestion(1, activity.getString(R.string.sq_favourite_color)));
        securityQuestions.add(new SecurityQuestion(2, activity.getString(R.string.sq_name_first_school)));
        securityQuestions.add(new SecurityQuestion(3, activity.getString(R.string.sq_favourite_pet_name)));
        securityQuestions.add(new SecurityQuestion(4, activity.getString(R.string.sq_father_middle_name)));
        securityQuestions.add(new SecurityQuestion(5, activity.getString(R.string.sq_mother_maiden_name)));
        securityQuestions.add(new SecurityQuestion(6, activity.getString(R.string.sq_favourite_sports_team)));

        return securityQuestions;

    }

    /**
     * Returns the localized question text, or null if it was never set.
     */
    public String toString() {

        return this.getSecurityQuestion();
    }
}
