package com.jalvifen.simpletime.viewmodel;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

/**
 * The settings view model under a default locale that names a language but no country, for which
 * the JDK has no currency.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsViewModelTest {
    private final Locale saved = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(saved);
    }

    @Test
    public void aLocaleWithoutCountryGetsTheNoCurrencyCode() {
        Locale.setDefault(new Locale("en"));
        SettingsViewModel settings = new SettingsViewModel();
        assertEquals("XXX", settings.currency);
        settings.currency = "EUR";
        settings.reset();
        assertEquals("XXX", settings.currency);
    }
}
