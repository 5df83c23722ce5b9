package com.dalromex.linphone.ui;

/**
 * VoipMain picks this below API 5 only, which the app never runs on.
 */
public class ContactPickerActivityOld extends ContactPickerActivityNew {
}
