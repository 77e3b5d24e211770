/*
 * Shows a storage screen with an animated pie chart and two image buttons that open MainActivity.
 * onCreate draws the pie first, then wires each button to send its storage kind as the
 * "storageType" extra, either "internal" or "external".
 */
package com.fensavo.filemanager

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.razerdp.widget.animatedpieview.AnimatedPieView
import com.razerdp.widget.animatedpieview.AnimatedPieViewConfig
import com.razerdp.widget.animatedpieview.data.SimplePieInfo

class AnalyzerActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_analyzer)
        this.supportActionBar?.hide()
        drawPie()

        findViewById<ImageView>(R.id.imgInternalStorage).setOnClickListener {
            val intent = Intent(this, MainActivity::class.java)
            // With CLEAR_TOP, an existing MainActivity in the task is reused and the activities
            // above it are closed, instead of a new copy being stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtra("storageType", "internal")
            startActivity(intent)
        }

        findViewById<ImageView>(R.id.imgExternalStorage).setOnClickListener {
            val intent = Intent(this, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtra("storageType", "external")
            startActivity(intent)
        }
    }

    private fun drawPie() {
        val apvPie = findViewById<AnimatedPieView>(R.id.animatedPieView)

        // The two slice values are fixed, so the chart always splits 30 to 18, which is 62.5% and
        // 37.5% of the circle; -90 starts the first slice at the top.
        val config = AnimatedPieViewConfig()
        config
            .startAngle(-90)// Starting angle offset
            .addData(SimplePieInfo(30.0, Color.parseColor("#FFD032")))
            .addData(SimplePieInfo(18.0, Color.parseColor("#FFFFFF")))
            .duration(2000)// draw pie animation duration

        apvPie.applyConfig(config)
        apvPie.start()
    }
}
