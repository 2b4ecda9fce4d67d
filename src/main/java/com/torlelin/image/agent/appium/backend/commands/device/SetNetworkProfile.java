/*
 * Command that applies a named network virtualization profile for a duration in milliseconds.
 * applyProfile first rejects a blank name and a negative duration, then looks the name up
 * case-insensitively among the controller's known profiles. It sets the conditions with the stored
 * spelling, checks the returned status and then refreshes the session store.
 */
package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

import java.util.Arrays;
import java.util.Optional;

public class SetNetworkProfile extends BaseCommand {

    public void checkProfileNotEmpty(String profileName) {
        if (profileName == null || profileName.trim().isEmpty()) {
            String message = String.format("Failed to set network virtualization profile = '%s'. Empty profile is invalid", profileName);
            throw new RuntimeException(message);
        }
    }

    /**
     * Zero passes this check; only negative durations throw.
     */
    private void checkDuration(int ms) {
        if (ms < 0) {
            throw new RuntimeException("Invalid duration. Duration must be greater than zero");
        }
    }

    public String findProfile(String profileName) {
        // The controller's profile list is read from its "textArray" entry, which must hold a
        // String array for this cast to succeed.
        String[] nvProfiles = (String[]) controller.getNVProfiles().get("textArray");
        // Trimming plus equalsIgnoreCase lets " slow " match a stored "Slow", and the stored
        // spelling is what gets returned and applied.
        String toFind = profileName.trim();
        Optional<String> profile = Arrays.stream(nvProfiles)
            .filter(it -> it.equalsIgnoreCase(toFind))
            .findFirst();

        if (profile.isPresent()) {
            return profile.get();
        } else {
            String message = String.format("Failed to set network virtualization profile = %s. Profile does not exist", profileName);
            throw new RuntimeException(message);
        }
    }

    private void applyConditions(String profileName, int ms) {
        checkStatus(controller.setNetworkConditions(profileName, ms));
        sessionStore.refreshSession();
    }

    public void applyProfile(String profileName, int delay) {
        checkProfileNotEmpty(profileName);
        checkDuration(delay);
        // Validation runs first so findProfile never receives a null name, which its trim call
        // would fail on.
        applyConditions(findProfile(profileName), delay);
    }

    @Override
    protected void doExecute() {
        applyProfile(getString("profileName"), getInt("ms"));
    }
}
