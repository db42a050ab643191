/*
 * Keeps the running Application in a static field so code without a Context can reach it once
 * onCreate has run.
 */
package ru.dienet.wolfy.tv.appcore.model

import android.app.Application

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        private lateinit var instance: App

        @JvmStatic
        fun getInstance(): App = instance
    }
}
