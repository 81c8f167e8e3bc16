/*
 * Draws a full-screen blue pairing page with three parts: a top-right block that shows either a
 * waiting message or the supplied pairing code and its remaining lifetime, a left column of
 * numbered registration steps, and a logo in the bottom-right corner. The composable keeps no
 * state of its own. The caller recomposes it with new code and expiresSeconds values, so the
 * displayed countdown changes only when a new number is passed in. The two top-level font families
 * declared here style the screen's text.
 */
package com.caltavia.tv.landscape.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.BorderStroke
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caltavia.tab.landscape.R

/**
 * Declared at file level so every recomposition reuses the same family instead of building a new
 * one from the bundled font resource.
 */
val franklinGothic = FontFamily(
    Font(R.font.franklin_gothic_heavy)
)

/**
 * Registers only the normal weight of the bundled regular font.
 */
val arial = FontFamily(
    Font(R.font.arial_regular, FontWeight.Normal)
)

/**
 * Both parameters have defaults, so a call with no arguments renders the waiting state.
 */
@Composable
fun PairingScreen(code: String? = null, expiresSeconds: Int = 0) {

    Box(modifier = Modifier
        .fillMaxSize()
        .background(Color(0xFF0047FF))
    ) {
        // Top-right pairing box
        Column(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(end = 64.dp, top = 48.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // A null code selects the waiting message. Any non-null string switches to the full
            // layout with the bordered code and the expiry line.
            if (code == null) {
                Text(
                    text = "Generating pairing code...",
                    color = Color.White,
                    fontFamily = arial,
                    fontSize = 20.sp
                )
            } else {
                Text(
                    text = "YOUR PAIRING CODE",
                    color = Color.White,
                    fontFamily = franklinGothic,
                    fontSize = 30.sp,
                    textAlign = TextAlign.Center
                )
                Spacer(modifier = Modifier.height(24.dp))
                // The frame has a fixed size of 240 by 80 dp and does not grow with the code's
                // length, so a long code must fit inside 40sp text at this width.
                Box(
                    modifier = Modifier
                        .width(240.dp)
                        .height(80.dp)
                        .border(BorderStroke(3.dp, Color.White))
                        .background(Color.Transparent),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = code,
                        color = Color(0xFFFCFF00),
                        fontSize = 40.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = franklinGothic,
                        textAlign = TextAlign.Center
                    )
                }
                Spacer(modifier = Modifier.height(16.dp))
                // expiresSeconds is printed exactly as given, so 45 renders "Expires in: 45s", and
                // zero or negative values appear unchanged.
                Text(
                    text = "Expires in: ${expiresSeconds}s",
                    color = Color.White,
                    fontSize = 20.sp,
                    fontFamily = arial
                )
            }
        }

        // Left-side registration steps
        Column(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(start = 64.dp, top = 80.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
            Text(
                text = "REGISTRATION STEPS",
                color = Color(0xFFFCFF00),
                fontFamily = franklinGothic,
                fontSize = 26.sp,
                textDecoration = TextDecoration.Underline
            )
            Spacer(modifier = Modifier.height(24.dp))

            // Each entry relies on " - " to separate its label from its text, because the loop
            // below splits on it. The newlines and tabs in step 6 stay inside the same Text, which
            // adds a blank line and an indented sentence.
            val steps = listOf(
                "STEP 1 - LOGIN TO YOUR ACCOUNT",
                "STEP 2 - GO TO SCREENS & “ADD (YOUR FIRST) SCREEN”",
                "STEP 3 - TYPE IN YOUR SCREEN NAME & “ADD SCREEN”",
                "STEP 4 - ON THE “SCREENS” LIST, CLICK THE “PAIR” BUTTON",
                "STEP 5 - TYPE IN THE 6-DIGIT REGISTRATION CODE ABOVE",
                "STEP 6 - CLICK ON PAIR DEVICE.\n\n\t\tTHE SCREEN SHOULD PAIR SUCCESSFULLY."
            )

            // split with limit 2 cuts only at the first " - ". So "STEP 2 - GO TO SCREENS..."
            // becomes ["STEP 2", "GO TO SCREENS..."], and any later " - " stays inside the text.
            steps.forEach { step ->
                val parts = step.split(" - ", limit = 2)
                val stepNum = parts[0]
                // An entry without the separator yields a single part, so stepText is empty and
                // the whole entry is styled as the yellow label.
                val stepText = parts.getOrNull(1) ?: ""
                val annotated = buildAnnotatedString {
                    // Step number (Franklin Gothic, yellow)
                    withStyle(SpanStyle(color = Color(0xFFFCFF00), fontWeight = FontWeight.Normal, fontFamily = franklinGothic)) {
                        append(stepNum)
                    }
                    withStyle(SpanStyle(color = Color.White, fontFamily = arial)) {
                        // The separator is appended even when no text follows, so an entry without
                        // one still ends in " - ".
                        append(" - ")
                    }
                    // Step text (Arial, white)
                    if (parts.size > 1) {
                        withStyle(SpanStyle(color = Color.White, fontFamily = arial)) {
                            append(stepText)
                        }
                    }
                }
                // Only size and padding are set here, because colour and font come from the spans
                // in the annotated string.
                Text(
                    text = annotated,
                    fontSize = 15.sp,
                    modifier = Modifier.padding(vertical = 4.dp, horizontal = 0.dp)
                )
            }
        }

        // Bottom-right VYPA logo
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(0.dp)
        ) {
            // Fit scales the drawable to lie within the 500 by 200 dp bounds while keeping its
            // aspect ratio.
            Image(
                painter = painterResource(R.drawable.vypa_logo),
                contentDescription = "VYPA logo",
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 2.dp, bottom = 2.dp)
                    .width(500.dp)
                    .height(200.dp),
                contentScale = ContentScale.Fit
            )
        }
    }
}
