package com.zenvivel.club

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zenvivel.club.catalog.CatalogRepository
import com.zenvivel.club.catalog.ManagedPackages
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild

class CatalogTest : ScreenTest() {

    private fun fetch() = runBlocking { CatalogRepository(app).fetch() }.associateBy { it.packageName }

    @Test
    fun startListsTheCatalogue() {
        assertTrue(compose.activity.application is ClubApplication)
        waitFor("Diary")
        listOf("Your days at a glance", "Fotoalbum", "Radio", "Install all 3 apps").forEach {
            compose.onNodeWithText(it).assertExists()
        }
        compose.onAllNodesWithText("Not installed").assertCountEquals(3)
        compose.onNodeWithText("Big screen").assertDoesNotExist()
    }

    @Test
    fun failedLoadShowsErrorAndRetryLoadsAgain() {
        waitFor("Diary")
        System.setProperty("club.catalog.url", Hosts.catalog.base + "/missing.json")
        compose.activity.installManager.refresh()
        waitFor("The catalogue could not be loaded.")
        System.setProperty("club.catalog.url", Hosts.catalog.catalogUrl)
        compose.onNodeWithText("Retry").performClick()
        waitFor("Diary")
    }

    @Test
    fun keepsTheEntriesForThisPhone() {
        val apps = fetch()
        // Excluded, tablet only, above maxSdk, below minSdk, and no matching ABI are left out.
        assertEquals(setOf("com.zenvivel.agenda", "com.zenvivel.photos", "com.zenvivel.radio"), apps.keys)
        assertEquals(apps.keys, ManagedPackages(app).all())
        // English, else the first language given; http:// turned into https://; MD5 in lower case.
        assertEquals("Diary", apps.getValue("com.zenvivel.agenda").label)
        assertEquals("Fotoalbum", apps.getValue("com.zenvivel.photos").label)
        val radio = apps.getValue("com.zenvivel.radio")
        assertEquals("${Hosts.catalog.base}/radio.apk", radio.apkUrl)
        assertEquals("${Hosts.catalog.base}/radio.png", radio.iconUrl)
        assertEquals("918c7e69217ad52cd6e3f3237e267e22", radio.md5)
    }

    @Test
    fun followsTheDevice() {
        RuntimeEnvironment.setQualifiers("+sw600dp")
        Locale.setDefault(Locale.FRENCH)
        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a", "armeabi-v7a"))
        val apps = fetch()
        assertEquals(setOf("com.zenvivel.agenda", "com.zenvivel.radio", "com.zenvivel.tablette"), apps.keys)
        assertEquals("Agenda", apps.getValue("com.zenvivel.agenda").label)
        // The device's first ABI that the entry has wins.
        assertTrue(apps.getValue("com.zenvivel.agenda").apkUrl.endsWith("/agenda-arm64.apk"))
        assertTrue(apps.getValue("com.zenvivel.radio").apkUrl.endsWith("/radio.apk"))
    }
}
