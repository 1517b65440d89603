package com.altemex.karrobot.interfaces;

/**
 * Steps of the robot's Wi-Fi setup: each step's fragment reports its end, and the screen then
 * shows the next step.
 */
public interface IConnectNetworkListener {

    void stepOneEnd();

    /**
     * @param data the chosen SSID and password, as step four sends them to the robot
     */
    void stepTwoEnd(String data);

    void stepThreeEnd();

    void stepFourEnd();
}
