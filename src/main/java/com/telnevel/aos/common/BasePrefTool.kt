/*
 * Wraps one private SharedPreferences file, named "ZIN_" plus the alias, with typed getters that
 * return the caller's default for missing keys and setters that save each change with apply.
 * Objects are stored as Gson JSON strings through putString and read back by getObject.
 */
package com.telnevel.aos.common

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import java.lang.reflect.Type

open class BasePrefTool(private val appContext: Context, private var alias: String = "") {

    companion object {
        private const val SHARED_PREFERENCES_NAME = "ZIN_"
    }

    private val preference: SharedPreferences = appContext.getSharedPreferences(
            SHARED_PREFERENCES_NAME + alias,
            Context.MODE_PRIVATE
    )

    fun getString(key: String, default: String = ""): String =
            preference.getString(key, default) as String

    fun getStringSet(key: String, default: Set<String> = LinkedHashSet()): Set<String> =
            preference.getStringSet(key, default) as Set<String>

    fun getInt(key: String, default: Int = -1): Int = preference.getInt(key, default)

    fun getBoolean(key: String, default: Boolean = false): Boolean = preference.getBoolean(key, default)

    /**
     * A missing or blank value returns null without parsing; the Type overload serves generic
     * types such as lists, which a Class cannot describe.
     */
    fun <T> getObject(key: String, cls: Class<T>): T? {
        val json = preference.getString(key, "")
        return if (json.isNullOrBlank()) null else Gson().fromJson(json, cls)
    }

    fun <T> getObject(key: String, type: Type): T? {
        val json = preference.getString(key, "")
        return if (json.isNullOrBlank()) null else Gson().fromJson(json, type)
    }

    /**
     * apply updates the in-memory values at once and writes to disk in the background, so a
     * following get already sees the new value.
     */
    fun putString(key: String, value: String) = with(preference.edit()) {
        putString(key, value)
        apply()
    }

    fun putStringSet(key: String, value: Set<String>) = with(preference.edit()) {
        putStringSet(key, value)
        apply()
    }

    fun putInt(key: String, value: Int) = with(preference.edit()) {
        putInt(key, value)
        apply()
    }

    fun putBoolean(key: String, value: Boolean) = with(preference.edit()) {
        putBoolean(key, value)
        apply()
    }

    fun <T : Any> putObject(key: String, value: T) {
        val json: String = Gson().toJson(value)
        putString(key, json)
    }

    fun remove(key: String) = with(preference.edit()) {
        remove(key)
        apply()
    }
}
