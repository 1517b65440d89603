package com.altemex.karrobot.model;

/**
 * A phone number zone: its dialling code and the name shown for it.
 */
public class ZoneDescriptionModel {
    private String code;
    private String name;

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
