/*
 * Measures heart rate variability from camera frames taken with the torch lit. Each analysed
 * frame's first-plane bytes are averaged into one brightness sample, which goes through a centred
 * moving-average subtraction and then an exponential smoother. Each downward zero crossing of the
 * result is timed as a candidate beat and checked against a running bpm mean before its time is
 * kept. When the configured experiment time has passed, the kept beats are refined on an Akima
 * spline of all filtered samples, turned into RR intervals and reduced to RMSSD, which goes back
 * to the calling activity as the "rmssd" extra. init must run before start: init reads the time,
 * sets up the sliders and animation and binds a preview-only camera, and start resets all state
 * and rebinds with the analyzer. Filter and beat state is written on the single analyzer thread,
 * while most view updates are posted with runOnUiThread.
 */
package com.alsara.hrvtrain.handlers

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.util.DisplayMetrics
import android.util.Log
import android.util.Range
import android.util.Size
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.camera2.interop.Camera2CameraControl
import androidx.camera.camera2.interop.CaptureRequestOptions
import androidx.camera.core.AspectRatio
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.alsara.hrvtrain.R
import com.alsara.hrvtrain.model.CameraMeasure
import com.alsara.hrvtrain.utils.HrvUtils
import com.alsara.hrvtrain.utils.VibrationUtils
import com.alsara.hrvtrain.views.HrvView
import com.google.android.material.slider.Slider
import java.nio.ByteBuffer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import org.apache.commons.math3.analysis.interpolation.AkimaSplineInterpolator

/**
 * Drives the activity's views directly; owner serves as the lifecycle owner for camera binding, as
 * the context for dialogs and animations, and as the receiver of the result through setResult and
 * finish.
 */
class CameraHelper(
    private val owner:AppCompatActivity,
    private val context:Context,
    private val viewFinder:PreviewView,
    private val fpsTV:TextView,
    private val hrvView:HrvView,
    private val heartImage: ImageView,
    private val hPassSlider:Slider,
    private val lPassSlider:Slider,
    private val hPassTV:TextView,
    private val lPassTV:TextView,
    private val bpmTV:TextView,
    private val provBpmTV:TextView,
    private val progressBar: ProgressBar,
    private val waitTV:TextView,
    private val onResult: (result: String) -> Unit,
) {
    private var lensFacing = CameraSelector.LENS_FACING_BACK
    private var cameraProvider: ProcessCameraProvider? = null
    private var camera: Camera? = null
    /**
     * A single thread keeps frames in order, so two frames never touch the filter state at once;
     * stopCamera shuts it down and resetValues replaces it, because a shut-down executor accepts
     * no new tasks.
     */
    private var cameraExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Sizes allValues and caps the high-pass slider, so every window the slider allows fits in the
     * buffer.
     */
    val MAXAVERAGEITEMS = 99
    var averageItems = 29 //paso alto
    /**
     * Offset from the newest sample back to the window centre; with 29 items it is 14, so the
     * high-pass output trails the input by 14 frames, about 467 ms at 30 fps.
     */
    val averageLag get() = (averageItems - 1)/2
    var complete = false //array "alltheitems" completo
    /**
     * index is the next slot to overwrite in allValues, and acum is the running sum of the slots
     * inside the window.
     */
    var index = 0
    var acum = 0.0
    var allValues = DoubleArray(MAXAVERAGEITEMS)//array de valores

    /**
     * The smoother moves each output 1/smoothing of the way toward its input, so 1 passes values
     * through unchanged and larger values smooth more.
     */
    var smoothing = 20.0 //paso bajo
    /**
     * 999.0 is a sentinel for no earlier output; real filtered values come from byte averages and
     * stay within ±255, so they cannot collide with it.
     */
    var previousFilteredValue = 999.0 //previous filtered value

    /**
     * Set only after the 2 s settling delay in bindCameraUseCases; frames that arrive before that
     * are closed without being used.
     */
    var measuring = false
    var lastImageTime = 0L
    private var stopped = false
    var lowFpsCycles = 0
    /**
     * An fps below 10 means frames more than 100 ms apart: 1000/101 gives 9 and counts as low,
     * while 1000/100 gives 10 and passes.
     */
    var lowFpsLimit = 10 //límite en FPS para considerar aceptable
    var limitLowFpsCycles = 5 //límite de aparición de bajo nivel de FPS seguidos permitido

    var matlabTxt = ""

    //Para procesar los valores de la imagen recibida de la cámara
    var experimentStart  = 0L

    //Para procesar los valores de la imagen para encontrar picos y calcular el ritmo cardiaco
    val measuresToPlot:ArrayList<CameraMeasure> = arrayListOf()
    val measureLimitMs = 10000
    var lastPlotTime = 0L
    /**
     * Shortest beat interval accepted, in ms; 300 ms corresponds to 200 bpm.
     */
    val limitTime = 300L
    /**
     * Holds only the samples since the last downward zero crossing, so the peak search covers a
     * single cycle.
     */
    val measuresToStore:ArrayList<CameraMeasure> = arrayListOf()
    /**
     * Starting value for the running maximum; it is below any filtered value, since those stay
     * within ±255.
     */
    val minusInfinity = -10000f
    var max1StoredMeasure = minusInfinity
    var max1Index = 0

    val scaleUpDown: AnimationSet = AnimationSet(true)
    var previousFilteredMeasure = 0.0

    /**
     * Stays 0 until the second crossing, and checkForBeat rejects any interval whose start is 0.
     */
    var previousBeatTime = 0L

    var bpmMean = 0.0
    /**
     * Counts the intervals averaged into bpmMean; it stops growing at bpmMaxReliability.
     */
    var bpmReliability =-1 // -1 precalentamiento, 0 inicio del cálculo de buffer, >0 funcionamiento normal
    /**
     * The mean is displayed only once reliability exceeds 5, outlier gating starts at 10, and the
     * averaging weight stops growing at 20.
     */
    val bpmShowReliability = 5
    val bpmMinReliability = 10
    val bpmMaxReliability = 20
    val bpmLimitDifference = 10.0  //diferencia máxima permitida entre el bpm medio y el último
    val bpmLimitLargeDifference = 30.0  //diferencia máxima permitida entre el bpm medio y el último, si se guarda

    //Datos para enviar y procesar a la actividad original para procesar los data-points
    val measuresToProcess:ArrayList<CameraMeasure> = arrayListOf()
    val beatTimesToProcess:ArrayList<Long> = arrayListOf()

    //Medida
    var onlyPreview = true
    /**
     * Replaced in init by the stored preference converted to milliseconds.
     */
    private var experimentTimeMillis = 60000

    /**
     * With onlyPreview still true, the camera binds only the preview with the torch on. If
     * permission is missing, onRequestPermissionsResult starts the camera once it is granted.
     */
    fun init(){
        readExperimentTime()
        initializeSliders()
        prepareAnimation()
        if (allPermissionsGranted()) {
            startCamera()
        } else {
            ActivityCompat.requestPermissions(
                owner, REQUIRED_PERMISSIONS, REQUEST_CODE_PERMISSIONS
            )
        }
    }

    /**
     * Every measurement field is reset and a fresh executor is created before binding, so a second
     * run starts from empty buffers. The sliders are disabled because changing averageItems
     * mid-run would leave acum and index out of step with the window.
     */
    fun start(){
        enableSliders(false)
        resetValues()
        prepareHrvView()
        if (allPermissionsGranted()) {
            // Clearing onlyPreview makes startCamera bind the analyzer as well as the preview.
            onlyPreview = false
            startCamera()
        } else {
            ActivityCompat.requestPermissions(
                owner, REQUIRED_PERMISSIONS, REQUEST_CODE_PERMISSIONS
            )
        }
    }

    /**
     * Called on the analyzer thread once the experiment time has passed; processMeasures then
     * computes RMSSD and finishes the activity.
     */
    fun stop(){
        stopCamera()
        //Vibrar para indicar el fin
        VibrationUtils.vibrate(owner, 400, VibrationEffect.DEFAULT_AMPLITUDE)
        processMeasures()
    }

    /**
     * Used on the low-frame-rate path; the dialog's only button finishes the activity.
     */
    fun stopAndShowMessage(){
        stopCamera()
        owner.runOnUiThread {
            showLowFpsMessage()
        }
    }

    fun stopCamera(){
        // The stopped flag makes repeated calls harmless, and it tells the analyzer that the
        // current frame was already closed.
        if (!stopped) {
            stopped = true
            cameraExecutor.shutdown()
            owner.runOnUiThread {
                // Unbinding has to run on the main thread, so it is posted there together with the
                // slider re-enable.
                cameraProvider?.unbindAll()
                onlyPreview = true
                enableSliders(true)                
            }

        }
    }

    private fun readExperimentTime(){
        // The preference is in seconds, so 60 becomes 60000 ms.
        experimentTimeMillis = PreferencesHandler.getExperimentTimeSeconds(owner) * 1000
    }

    private fun showLowFpsMessage(){
        val builder = AlertDialog.Builder(owner)
        builder.setTitle("Rendimiento limitado de la cámara")
        builder.setMessage("La cámara está funcionando a una velocidad excesivamente baja para poder medir con precisión el HRV.\nPor favor, detenga otras aplicaciones que puedan estar accediendo a la cámara y vuelva a intentarlo.\nSi el problema persiste, utilice otro procedimiento para medir su HRV.")
            .setNeutralButton("Entendido"){  _,_ ->  owner.finish()}
        val dialog = builder.create()
        dialog.show()
    }

    private fun enableSliders(value:Boolean){
        hPassSlider.isEnabled = value
        lPassSlider.isEnabled = value
    }

    private fun resetValues(){
        stopped = false
        complete = false
        index = 0
        acum = 0.0
        allValues = DoubleArray(MAXAVERAGEITEMS)
        previousFilteredValue = 999.0
        measuring = false
        // This header declares the empty arrays that shareResult's appended script plots.
        matlabTxt = "figure(1);hold off;figure(2);hold off;figure(3);hold off;t=[]; y=[]; ym=[]; yf=[]; beats=[]; possibleBeats=[]; correctedBeats=[]\n"
        experimentStart = 0
        measuresToPlot.clear()
        measuresToStore.clear()
        measuresToProcess.clear()
        max1StoredMeasure = minusInfinity
        max1Index = 0
        lastPlotTime = 0L
        previousFilteredMeasure = 0.0
        previousBeatTime = 0L
        bpmMean =0.0
        bpmReliability = -1
        lowFpsCycles = 0
        // Needed because stopCamera shut the previous executor down.
        cameraExecutor = Executors.newSingleThreadExecutor()
    }

    private fun askToShareResult(){
        val builder = AlertDialog.Builder(owner)
        builder.setMessage("Compartir datos para depuración")
            .setPositiveButton("Compartir") { _,_ -> shareResult()}
            .setNegativeButton("Cancelar", null)
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Appends a script that plots the raw, high-passed and filtered series, circles each
     * positive-to-negative crossing between samples, and draws tick lines at the beat arrays. The
     * whole text is then offered through ACTION_SEND as plain text.
     */
    private fun shareResult(){
        matlabTxt+="figure(1);plot(t,y);\n" +
                "figure(2);plot(t,ym);hold on;plot([t(1),t(length(t))],[0,0],'r');\n" +
                "for i=2:length(t)\n" +
                "if ym(i)<0 && ym(i-1)>0\n" +
                "plot((t(i)+t(i-1))/2,0, 'ok');\n" +
                "end\n" +
                "end\n" +
                "figure(3);plot(t,yf);hold on;plot([t(1),t(length(t))],[0,0],'r');\n" +
                "for i=2:length(t)\n" +
                "if yf(i)<0 && yf(i-1)>0\n" +
                "plot((t(i)+t(i-1))/2,0, 'ok');\n" +
                "end\n" +
                "end\n" +
                "for i=1:length(possibleBeats)\n" +
                "plot([possibleBeats(i) possibleBeats(i)], [-.1 .1], 'b-')\n" +
                "end\n" +
                "for i=1:length(beats)\n" +
                "plot([beats(i) beats(i)], [-.1 .1], 'r-')\n" +
                "end\n" +
                "for i=1:length(correctedBeats)\n" +
                "plot([correctedBeats(i) correctedBeats(i)], [-.1 .1], 'k-')\n" +
                "end\n"
        // Launch an intent to share the text
        val sendIntent: Intent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, matlabTxt)
        }
        owner.startActivity(sendIntent)
    }

    private fun prepareHrvView(){
        hrvView.update(measuresToPlot)

    }

    /**
     * AnimationSet starts both child animations together under the one shared linear interpolator,
     * so any sequencing comes from the children's own start offsets.
     */
    private fun prepareAnimation(){
        val scaleUp: Animation = AnimationUtils.loadAnimation(
            owner,
            R.anim.scaleup
        )
        val  scaleBack: Animation = AnimationUtils.loadAnimation(
            owner,
            R.anim.scaleback
        )
        scaleUpDown.interpolator = LinearInterpolator()
        scaleUpDown.addAnimation(scaleUp)
        scaleUpDown.addAnimation(scaleBack)

    }

    private fun initializeSliders(){
        // Starting at 1 with a step of 2 allows only odd values from 1 to 99, so the window always
        // has a true centre sample.
        hPassSlider.valueFrom = 1f
        hPassSlider.valueTo = MAXAVERAGEITEMS.toFloat()
        hPassSlider.stepSize = 2f
        hPassSlider.value = averageItems.toFloat()
        hPassSlider.addOnSliderTouchListener(object : Slider.OnSliderTouchListener {
            override fun onStartTrackingTouch(slider: Slider) {}
            override fun onStopTrackingTouch(slider: Slider) {
                // Values are read only when the thumb is released, so dragging does not change the
                // filter until then.
                averageItems= slider.value.roundToInt()
                updateSliderTVs()
            }
        })
        lPassSlider.valueFrom = 1f
        // smoothing ranges from 1 to 100; at 1 the low-pass filter returns its input unchanged.
        lPassSlider.valueTo = 100f
        lPassSlider.stepSize = 1f
        lPassSlider.value = smoothing.toFloat()
        lPassSlider.addOnSliderTouchListener(object : Slider.OnSliderTouchListener {
            override fun onStartTrackingTouch(slider: Slider) {}
            override fun onStopTrackingTouch(slider: Slider) {
                smoothing= slider.value.toDouble()
                updateSliderTVs()
            }
        })
        updateSliderTVs()
    }

    private fun updateSliderTVs(){
        hPassTV.text = String.format("Filtro paso alto: %d (impar de 1 a 99)", averageItems)
        lPassTV.text = String.format("Filtro paso bajo: %.0f (entero > 1)", smoothing)

    }

    /**
     * Obtains the process-wide provider asynchronously and, on the main thread, picks the back
     * camera, or else the front one, throwing if neither exists.
     */
    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
        cameraProviderFuture.addListener({
            cameraProvider = cameraProviderFuture.get()
            lensFacing = when {
                hasBackCamera() -> CameraSelector.LENS_FACING_BACK
                hasFrontCamera() -> CameraSelector.LENS_FACING_FRONT
                else -> throw IllegalStateException("Back and front camera are unavailable")
            }
            if (onlyPreview) bindCameraOnlyPreview() else bindCameraUseCases()
        }, ContextCompat.getMainExecutor(context))
    }

    /**
     * Binds the preview and the analyzer to the activity lifecycle and turns on the torch. After 2
     * s it locks exposure, turns autofocus off and requests a fixed frame rate, then sets
     * measuring so that frames start to count.
     */
    private fun bindCameraUseCases() {
        val cameraProvider = cameraProvider
            ?: throw IllegalStateException("Camera initialization failed.")
        val cameraSelector = CameraSelector.Builder().requireLensFacing(lensFacing).build()

        // Preview
        val preview: Preview = getPreviewUseCase()
        val imageAnalyzer = getAnalyzerUseCase(onResult)

        // Must unbind the use-cases before rebinding them
        cameraProvider.unbindAll()

        try {
            // A variable number of use-cases can be passed here - camera provides access to CameraControl & CameraInfo
            camera = cameraProvider.bindToLifecycle(
                owner, cameraSelector, preview , imageAnalyzer
            )
            if (camera != null){
                //activar el flash con future
                val cameraControl = camera!!.cameraControl
                val future = cameraControl.enableTorch(true)

                future.addListener({
                    try {
                        // get is called only to surface a torch failure, and any failure is
                        // ignored.
                        future.get()
                    } catch (e: Exception) {
                    }
                }, ContextCompat.getMainExecutor(context))

                //darle tiempo a la cámara para ajustarse, y luego bloquear la exposición para tener los datos
                Handler(Looper.getMainLooper()).postDelayed({
                    val camera2CameraControl = Camera2CameraControl.from(cameraControl)
                    // Range(30,30) asks for a constant 30 fps, about 33 ms between frames, well
                    // above the 10 fps floor checked in the analyzer.
                    val captureRequestOptions = CaptureRequestOptions.Builder()
                        .setCaptureRequestOption(CaptureRequest.CONTROL_AE_LOCK, true)
                        .setCaptureRequestOption(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF)
                        .setCaptureRequestOption(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, Range(30,30))
                        .build()
                    camera2CameraControl.setCaptureRequestOptions(captureRequestOptions)
                    measuring = true
                    updateInterface()
                }, 2000)
            }
            // Attach the viewfinder's surface provider to preview use case
            preview.setSurfaceProvider(viewFinder.surfaceProvider)
        } catch (exc: Exception) {
            // A binding failure ends the activity instead of leaving a half-started measurement.
            Toast.makeText(context,"No se pudo iniciar la cámara",Toast.LENGTH_SHORT).show()
            owner.finish()
        }
    }

    /**
     * Binds the same way but without the analyzer or the exposure lock, so measuring stays false;
     * binding failures are dropped silently.
     */
    private fun bindCameraOnlyPreview() {
        val cameraProvider = cameraProvider
            ?: throw IllegalStateException("Camera initialization failed.")
        val cameraSelector = CameraSelector.Builder().requireLensFacing(lensFacing).build()

        // Preview
        val preview: Preview = getPreviewUseCase()

        // Must unbind the use-cases before rebinding them
        cameraProvider.unbindAll()

        try {
            // A variable number of use-cases can be passed here - camera provides access to CameraControl & CameraInfo
            camera = cameraProvider.bindToLifecycle(
                owner, cameraSelector, preview
            )
            if (camera != null){
                //activar el flash con future
                val cameraControl = camera!!.cameraControl
                val future = cameraControl.enableTorch(true)

                future.addListener({
                    try {
                        future.get()
                    } catch (e: Exception) {
                    }
                }, ContextCompat.getMainExecutor(context))

            }
            // Attach the viewfinder's surface provider to preview use case
            preview.setSurfaceProvider(viewFinder.surfaceProvider)
        } catch (exc: Exception) {
        }
    }

    /**
     * Picks whichever standard ratio is nearer the display's long-to-short ratio; for example,
     * 2400x1080 gives 2.22, which is nearer 1.78 than 1.33, so 16:9 is chosen.
     */
    private fun aspectRatio(): Int {
        try {
            val metrics = DisplayMetrics().also { viewFinder.display.getRealMetrics(it) }
            val previewRatio = max(metrics.widthPixels, metrics.heightPixels).toDouble() / min(
                metrics.widthPixels,
                metrics.heightPixels
            )
            if (abs(previewRatio - RATIO_4_3_VALUE) <= abs(previewRatio - RATIO_16_9_VALUE)) return AspectRatio.RATIO_4_3
            return AspectRatio.RATIO_16_9
        }catch (e:Exception){
            owner.finish()
            return AspectRatio.RATIO_16_9
        }
    }

    /**
     * Asks for a very small frame, one fortieth of the display in each axis (1080x2400 gives
     * 27x60), because only the average brightness is needed.
     */
    private fun computeResolution():Size{
        try {
            val metrics = DisplayMetrics().also { viewFinder.display.getRealMetrics(it) }
            val width = metrics.widthPixels/40
            val height = metrics.heightPixels/40
            return Size(width, height)
        }catch (e:Exception){
            owner.finish()
            return Size(200,200)
        }
    }

    private fun hasBackCamera(): Boolean {
        return cameraProvider?.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA) ?: false
    }

    private fun hasFrontCamera(): Boolean {
        return cameraProvider?.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA) ?: false
    }

    private fun getPreviewUseCase():Preview{
        try {
            val previewBuilder = Preview.Builder()
                .setTargetResolution(computeResolution())
                .setTargetRotation(viewFinder.display.rotation)
            return previewBuilder.build()
        } catch (e:Exception){
            owner.finish()
            return Preview.Builder().build()
        }
    }

    /**
     * For every frame after measuring is set, the analyzer computes the frame rate, aborts after
     * too many slow frames, filters the brightness, and stores samples and beats until the
     * experiment time runs out. With STRATEGY_KEEP_ONLY_LATEST, frames that arrive while one is
     * being analysed are dropped.
     */
    private fun getAnalyzerUseCase(
        onResult: (result: String) -> Unit
    ): ImageAnalysis {
        return try {
            val imageAnalysisBuilder = ImageAnalysis.Builder()
                .setTargetResolution(computeResolution())
                .setTargetRotation(viewFinder.display.rotation)
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .setImageQueueDepth(10)
            imageAnalysisBuilder.build().also { analysisUseCase ->
                analysisUseCase.setAnalyzer(cameraExecutor, { image ->
                    if (measuring) {
                        // This wall-clock time sets both the frame rate and every stored sample
                        // time.
                        val thisImageTime: Long = System.currentTimeMillis()
                        val deltaTime = thisImageTime - lastImageTime
                        // This is Long division; frames in the same millisecond count as 1 ms
                        // apart. On the first measured frame lastImageTime is still 0, so fps comes
                        // out as 0 and is counted as a low frame.
                        val fps = 1000 / max(deltaTime, 1L)
                        Log.d("CESAR_HRV", "FPS: $fps")
                        lastImageTime = thisImageTime
                        // The first plane is the luminance plane in CameraX's default YUV analysis
                        // format.
                        val bytes = image.planes[0].buffer.toByteArray()
                        // Masking turns signed bytes into 0..255; for example, byte -1 becomes
                        // 255.
                        val pixels = bytes.map { it.toInt() and 0xFF }
                        val avg = pixels.average()
                        // Returns 999.0 until the window has filled once, and the smoother is
                        // skipped for such frames.
                        val filteredS1 = subtractMovingAverage(avg)
                        var filteredValue = if (filteredS1 != 999.0) {
                            lowPassFilter(filteredS1, deltaTime)
                        } else {
                            999.0
                        }
                        //comprobar si los FPS están por debajo del límite
                        if (fps < lowFpsLimit) {
                            // A good frame resets the count, so six low frames in a row end the
                            // measurement.
                            lowFpsCycles++
                        } else lowFpsCycles = 0
                        //mostrar mensaje que indica que los FPS son limitados y salir
                        if (lowFpsCycles > limitLowFpsCycles) {
                            // Closed here, as stopping sets stopped and skips the close at the end.
                            image.close()
                            stopAndShowMessage()
                            filteredValue = 999.0
                        }
                        if (filteredValue != 999.0) {
                            if (experimentStart == 0L) experimentStart = thisImageTime
                            val experimentLength = thisImageTime - experimentStart
                            // For example, 15000 ms into a 60000 ms run gives 15000*100/60000 =
                            // 25.
                            val progressValue = (experimentLength*100/experimentTimeMillis).toInt()
                            progressBar.progress = progressValue
                            if (experimentLength > experimentTimeMillis){
                                image.close()
                                stop()
                            } else {
                                measuresToStore.add(CameraMeasure(experimentLength, filteredValue.toFloat()))
                                measuresToProcess.add(CameraMeasure(experimentLength, filteredValue.toFloat()))
                                //Buscar y almacenar el máximo.
                                if  (filteredValue.toFloat()>max1StoredMeasure) {
                                    max1StoredMeasure = filteredValue.toFloat()
                                    max1Index = measuresToStore.size-1
                                }
                                //Si hay una transición estoy en un maximo de un BPM
                                if (previousFilteredMeasure >0 && //evitar sincronizar con un máximo espúreo
                                    filteredValue< 0) { //valor de la primera mitad del valor anterior
                                    //obtener tiempo del máximo
                                    val beatTime = getExactMaxPoint()
                                    // First crossing: reliability is -1, so it only becomes 0 and
                                    // previousBeatTime stays 0. Second crossing: checkForBeat sees
                                    // a start of 0 and rejects the interval, but previousBeatTime
                                    // is recorded. Third crossing: the first real interval is
                                    // averaged.
                                    if (bpmReliability >-1) { //evitar registrar el máximo espúreo al comienzo, debido al sync no instantáneo
                                        //chequear si beatTime es válido (calculando bbmProv y realizando el promedio para rechazar picos muy distintos)
                                        if (checkForBeat(previousBeatTime, beatTime, beatTime- previousBeatTime)){
                                            //Mostrar valor de BPM por pantalla y actualizar el medidor
                                            showBpm()
                                            animateHeart()
                                            //valor del PB anterior
                                            if (beatTimesToProcess.size > 0){
                                                // The interval's start is added only if it is not
                                                // already the last entry, so back-to-back accepted
                                                // beats share one time.
                                                if (beatTimesToProcess[beatTimesToProcess.size-1] != previousBeatTime){
                                                    beatTimesToProcess.add(previousBeatTime)
                                                }
                                            } else beatTimesToProcess.add(previousBeatTime)
                                            beatTimesToProcess.add(beatTime)
                                        }
                                        // Updated even when the beat is rejected, so the next
                                        // interval is measured from this crossing.
                                        previousBeatTime = beatTime
                                    } else bpmReliability =0
                                    //reiniciar máximo
                                    resetStoredMeasures()
                                }
                                previousFilteredMeasure = filteredValue
                            }
                        }
                    }
                    // A frame must be closed before CameraX delivers the next one; the stop paths
                    // close it earlier because stopped is set by then.
                    if (!stopped) image.close()
                })
            }
        } catch (e: Exception) {
            owner.finish()
            return ImageAnalysis.Builder().build()
        }
    }

    /**
     * Rewinding reads the plane from its start whatever its current position, and remaining then
     * covers the whole plane.
     */
    private fun ByteBuffer.toByteArray(): ByteArray {
        rewind()    // Rewind the buffer to zero
        val data = ByteArray(remaining())
        get(data)   // Copy the buffer into a byte array
        return data // Return the byte array
    }

    /**
     * Keeps a circular window of the last averageItems brightness samples with a running sum in
     * acum, and returns the sample at the window centre minus the window mean. averageLag follows
     * averageItems: (29 - 1) / 2 = 14. With averageItems = 29 and index = 0, centerIndex is -14,
     * which wraps to 15. Until the window has filled once it returns the 999.0 sentinel.
     */
    private fun subtractMovingAverage(new: Double):Double{
        val centerIndex = index - averageLag
        val centerIndexCorrected = if (centerIndex<0) centerIndex + averageItems else centerIndex
        acum += new
        // The sample leaving the window is subtracted before its slot is overwritten; the slots
        // hold 0 until the first pass, so acum is just the sum so far.
        acum -= allValues[index]
        allValues[index] = new
        index++
        if (index == averageItems) {
            complete = true
            index = 0
        }
        // During the first pass this divides by the full window size, but such results are never
        // returned, since complete is still false.
        val avg = acum / averageItems
        return if (complete) (allValues[centerIndexCorrected] - avg)
        else 999.0
    }

    //Filtro paso bajo exponencial
    fun lowPassFilter(value: Double, lapse: Long): Double {
        // For example, with smoothing 20, a previous output of 0 and an input of 2, the result is
        // 0 + 2/20 = 0.1; the first call returns its input unchanged.
        val filteredS2 = if (previousFilteredValue != 999.0){
            val change = value-previousFilteredValue
            previousFilteredValue + change / smoothing
        } else value
        previousFilteredValue = filteredS2
        return filteredS2
    }
    
    /**
     * Estimates the peak time between samples by crossing two lines, one rising into the peak and
     * one falling out of it. For example, points (0,0) and (33,3.3) give slope 0.1 and b 0, while
     * (66,3.3) and (99,0) give slope -0.1 and b 9.9, so the lines meet at about 49.5, which
     * truncates to 49.
     */
    private fun getExactMaxPoint():Long{
        // Needs two samples on each side of the maximum; a maximum nearer either end falls back to
        // its own sample time.
        if (max1Index <2 || max1Index >= measuresToStore.size -2 ) return measuresToStore[max1Index].timeDelta
        else {
            var lowPositionA = max1Index
            var upPositionA = max1Index + 1
            // The higher neighbour is taken as the peak's partner, so the two samples chosen
            // straddle the true peak.
            if  (measuresToStore[max1Index - 1].value > measuresToStore[max1Index + 1].value){ //tomar el vecino más alto
                lowPositionA = max1Index - 1
                upPositionA = max1Index
            }
            //Primera recta = pendiente * dato del tiempo + b   ==>  y=ax+b
            val slope1 = (measuresToStore[lowPositionA].value - measuresToStore[lowPositionA - 1].value) / (measuresToStore[lowPositionA].timeDelta -measuresToStore[lowPositionA - 1].timeDelta)
            val b1 = (measuresToStore[lowPositionA].value
                    - (measuresToStore[lowPositionA].timeDelta * slope1))
            //Segunda recta
            val slope2 = (measuresToStore[upPositionA+1].value - measuresToStore[upPositionA].value) / (measuresToStore[upPositionA+1].timeDelta -measuresToStore[upPositionA].timeDelta)
            val b2 = (measuresToStore[upPositionA].value
                    - (measuresToStore[upPositionA].timeDelta * slope2))
            //Pendientes iguales (como ocurre al estar a 0)
            if (slope1 == slope2) return ((measuresToStore[upPositionA].timeDelta +measuresToStore[lowPositionA ].timeDelta)/2)
            //Punto de intersección
            else {
                // Solves slope1*t + b1 = slope2*t + b2 for t; the Float result is truncated to
                // whole milliseconds.
                val crossValue = (b2 - b1) / (slope1 - slope2)
                return crossValue.toLong()
            }
        }
    }

    /**
     * A start time of 0 or an interval of 300 ms or less rejects the beat. For example, an 800 ms
     * interval gives 60000/800 = 75 bpm, which is displayed before the averaging decides whether
     * it is accepted.
     */
    private fun checkForBeat(t1:Long, t2:Long,  deltaTime:Long):Boolean{
        var result = false
        if (t1> 0 && deltaTime >limitTime){
            val bpmProv = 60000/deltaTime.toDouble()
            showProvBpm(bpmProv)
            result = computeAverageBpm(bpmProv)
        }
        return result
    }

    /**
     * Reliability 0 seeds the mean with the first value. Below 10, every value is averaged in and
     * accepted. From 10 on, a value is averaged in only if it is within 30 of the mean, and
     * accepted only if it is within 10 of the updated mean.
     */
    private fun computeAverageBpm(bpmProv:Double):Boolean{
        if (bpmReliability == -1) { bpmReliability = 0
            return true
        }
        if (bpmReliability == 0) {
            bpmMean = bpmProv
            bpmReliability =1
            return true
        }
        // Reliability is below 10 in this branch, so the cap check always passes and the count
        // grows by one.
        if (bpmReliability < bpmMinReliability) {
            bpmMean = (bpmMean * bpmReliability + bpmProv)/(bpmReliability+1)
            if (bpmReliability < bpmMaxReliability) bpmReliability++
            return true
        }
        else {
            // For example, with a mean of 70, reliability 10 and an input of 85, the difference of
            // 15 is under 30, so the mean becomes (700+85)/11 ≈ 71.4; 85 is still 13.6 away, so
            // the beat is rejected.
            if (abs(bpmProv - bpmMean) < bpmLimitLargeDifference) {
                bpmMean = (bpmMean * bpmReliability + bpmProv) / (bpmReliability + 1)
                if (bpmReliability < bpmMaxReliability) bpmReliability++
            }
            return abs(bpmProv - bpmMean)<bpmLimitDifference
        }
    }

    /**
     * Runs when measuring begins, replacing the waiting text with the progress bar.
     */
    private fun updateInterface(){
        owner.runOnUiThread {
            waitTV.visibility = View.GONE
            progressBar.visibility = View.VISIBLE
        }
    }

    /**
     * Called on every downward crossing, so the next peak search starts from an empty cycle.
     */
    private fun resetStoredMeasures(){
        measuresToStore.clear()
        max1StoredMeasure = minusInfinity
        max1Index = 0
    }
    
    private fun animateHeart(){
        owner.runOnUiThread {
            heartImage.startAnimation(scaleUpDown)
        }
    }

    /**
     * The mean is displayed from reliability 6 onward; before that, a dash is shown.
     */
    private fun showBpm() {
        owner.runOnUiThread {
            //Actualizar la UI, siempre que se haya recibio un número razonable de BPM
            if (bpmReliability > bpmShowReliability) bpmTV.text = String.format("%.0f bpm", bpmMean)
            else bpmTV.text = "- bpm"
        }
    }

    private fun showProvBpm(bpm:Double) {
        owner.runOnUiThread {
            provBpmTV.text = String.format("%.0f", bpm)
        }
    }

    /**
     * Refines each beat against an Akima spline of every filtered sample. The search steps in 1 ms
     * across ±50 ms of the beat, within the samples' time span, and keeps the highest spline
     * value. The commons-math Akima interpolator needs at least 5 points with strictly increasing
     * times, otherwise it throws.
     */
    private fun processMeasures(){
        val peakTimes = mutableListOf<Long>()
        //Interpolación Akima de las medidas
        val xTime = DoubleArray(measuresToProcess.size)
        val yValue = DoubleArray(measuresToProcess.size)
        var i=0
        for (e in measuresToProcess){
            xTime[i]=e.timeDelta.toDouble()
            yValue[i++]=e.value.toDouble()
        }
        val splineInterpolator = AkimaSplineInterpolator()
        // The sample times are strictly increasing because each one is a later wall-clock reading,
        // although two frames within the same millisecond would share a time.
        val polynomialSplineFunction = splineInterpolator.interpolate(xTime,yValue)
        //Relativizar el pico en relación al hallado por el algoritmo inicial.
        for (beat in beatTimesToProcess){
            var maxValue = -100.0
            // If the search range is empty, this starting value is kept as the peak time.
            var peakTime = max(0L,beat - 50)
            // The first stored sample has time 0 and the last bounds the top, so the search range
            // stays inside the spline's domain.
            for (j in max(0L,beat - 50)..min(beat+50, xTime[xTime.size-1].toLong())){
                if (polynomialSplineFunction.value(j.toDouble()) > maxValue){
                    maxValue = polynomialSplineFunction.value(j.toDouble())
                    peakTime=j
                }
            }
            peakTimes.add(peakTime)
        }
        //Pasar los intervalos entre latidos
        val rrIntervals = arrayListOf<Int>()
        for (n in 1 until peakTimes.size){
            // For example, peaks at 1000, 1820 and 2650 give RR intervals of 820 and 830 ms.
            rrIntervals.add((peakTimes[n] - peakTimes[n-1]).toInt())
        }
        //Computar el HRV
        val rmssd = HrvUtils.computeHrvRmssdFromIntervals(rrIntervals,false)
        //devolver datos a la actividad inicial
        val intent = Intent()
        // RMSSD is truncated to an Int before it is returned under the "rmssd" key.
        intent.putExtra("rmssd", rmssd.toInt())
        owner.setResult(Activity.RESULT_OK, intent)
        owner.finish()
    }

    /**
     * Must be forwarded from the activity's own callback; once permission is granted, the camera
     * starts in whichever mode onlyPreview currently selects.
     */
    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            if (allPermissionsGranted()) {
                startCamera()
            } else {
                Toast.makeText(context,"Debe aceptar el permiso de cáamra para poder usar esta funcionalidad",Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun allPermissionsGranted() = CameraHelper.REQUIRED_PERMISSIONS.all {
        ContextCompat.checkSelfPermission(
            context, it
        ) == PackageManager.PERMISSION_GRANTED
    }

    companion object {
        /**
         * The same code is passed to requestPermissions in init and start, so only those requests
         * are handled here.
         */
        const val REQUEST_CODE_PERMISSIONS = 42
        val REQUIRED_PERMISSIONS = arrayOf(Manifest.permission.CAMERA)

        /**
         * Reference ratios that aspectRatio compares the display against.
         */
        private const val RATIO_4_3_VALUE = 4.0 / 3.0
        private const val RATIO_16_9_VALUE = 16.0 / 9.0
    }

}
