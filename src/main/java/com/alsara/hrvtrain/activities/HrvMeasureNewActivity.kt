/*
 * Screen for taking an HRV measurement with the camera. onCreate hides the HRV chart and filter
 * panels, then builds a CameraHelper from the preview, chart, sliders, labels and progress views,
 * and calls init on it. Pressing the start button resets the progress, swaps the button for the
 * waiting text and calls start on the helper. The helper sends its result text back through
 * onResult, and permission results are forwarded to it unchanged.
 */
package com.alsara.hrvtrain.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.Toolbar
import androidx.camera.view.PreviewView

import com.alsara.hrvtrain.R
import com.alsara.hrvtrain.handlers.CameraHelper
import com.alsara.hrvtrain.views.HrvView

class HrvMeasureNewActivity : AppCompatActivity(){

    private lateinit var cameraHelper: CameraHelper
    private lateinit var resultTV: TextView
    private lateinit var startButton: Button
    private lateinit var progressBar: ProgressBar
    private lateinit var waitTV: TextView


    /**
     * False after onCreate and true from the first press of the start button onward.
     */
    private var recording: Boolean  = false

    companion object{
        const val TAG: String = "CameraXDemo"
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hrv_measure_new)

        val hrvLayout = findViewById<LinearLayoutCompat>(R.id.hrvLayout)
        val lpassLayout = findViewById<LinearLayout>(R.id.lpasslayout)
        val hpassLayout = findViewById<LinearLayout>(R.id.hpasslayout)

        // The HRV chart and both filter-slider panels begin hidden; their child views are handed
        // to CameraHelper below.
        hrvLayout.visibility = View.INVISIBLE
        lpassLayout.visibility = View.INVISIBLE
        hpassLayout.visibility = View.INVISIBLE

        resultTV = findViewById(R.id.textResult)
        startButton = findViewById(R.id.startStopButton)
        progressBar = findViewById(R.id.progressBar)
        waitTV = findViewById(R.id.waitTV)

        prepareActionBar()
        title = "Medida HRV"

        // The helper gets the same textResult, progressBar and waitTV views that this activity
        // also writes to, so both sides update them; onResult is passed as a function reference
        // callback.
        cameraHelper = CameraHelper(this, applicationContext,
            findViewById<PreviewView>(R.id.cameraView),
            findViewById<TextView>(R.id.textResult),
            findViewById<HrvView>(R.id.hrvView),
            findViewById(R.id.heartImage),
            findViewById(R.id.hpassSlider),
            findViewById(R.id.lpassSlider),
            findViewById(R.id.hpassTV),
            findViewById(R.id.lpassTV),
            findViewById(R.id.bpmTV),
            findViewById(R.id.probBpmTV),
            findViewById(R.id.progressBar),
            findViewById(R.id.waitTV),
            ::onResult
            )

        // init must run here, because cameraHelper is lateinit and startStopPressed or
        // onRequestPermissionsResult would throw if called before it is assigned.
        cameraHelper.init()
        recording = false
    }

    private fun prepareActionBar() {
        val myToolbar = findViewById<Toolbar>(R.id.toolbar)

        setSupportActionBar(myToolbar)
    }

    // Resets the progress and swaps the start button for the waiting text
    private fun updateButton(){
        progressBar.progress = 0
        startButton.visibility = View.INVISIBLE
        waitTV.visibility = View.VISIBLE
    }

    /**
     * Public with a View parameter so a layout onClick can call it; opens the info page through
     * ACTION_VIEW.
     */
    fun showInfo(view: View?){
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://hrvinfo.example/info_hrv_camara.html"))
        startActivity(intent)
    }

    private fun onResult(res: String){
        resultTV.text = res
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    fun startStopPressed(view: android.view.View) {

        recording = true
        updateButton()

        cameraHelper.start()

    }

    /**
     * Passes requestCode, permissions and grantResults unchanged to CameraHelper.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        cameraHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
