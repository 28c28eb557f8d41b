/*
 * Composable screen shown while a product is vended: a title, the product's image, name and
 * formatted price, a spinner and an animated status line. It keeps no state of its own. The caller
 * owns dotsCount and animates the dots by changing it, and reading it here triggers recomposition.
 * The image loads asynchronously through Coil.
 */
package com.ixvivo

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.rememberAsyncImagePainter
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.ixvivo.config.AppColors
import com.ixvivo.domain.model.Product

/**
 * The product supplies the image URL, name and price. dotsCount must stay non-negative because
 * String.repeat throws on a negative count; for example, 3 yields "Vending product...".
 */
@Composable
fun VendingProductContent(
    product: Product,
    dotsCount: MutableState<Int>
) {

    // The outer column fills the screen and anchors its content at the top.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {

        // weight(1f) gives this inner column all the height left in the outer column. spacedBy
        // puts 10dp between every child, including the spinner and the status texts.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(20.dp)
                .fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {

            Text(
                text = "Vending Product",
                color = AppColors.slotBlue,
                fontFamily = poppins,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold
            )

            Divider(color = Color.LightGray)

            // The Android context is required to build the Coil image request.
            val context = LocalContext.current
            // Loads the image at a fixed 420x420 pixel size with memory, disk and network caching
            // enabled and no crossfade, so a cached copy can be reused and appears without fading.
            val painter = rememberAsyncImagePainter(
                model = ImageRequest.Builder(context)
                    .data(product.imageUrl)
                    .diskCachePolicy(CachePolicy.ENABLED)
                    .memoryCachePolicy(CachePolicy.ENABLED)
                    .networkCachePolicy(CachePolicy.ENABLED)
                    .size(420, 420)
                    .crossfade(false)
                    .listener()
                    .build(),
                contentScale = ContentScale.Crop
            )

            // Crops the image to fill a 168dp square; the product name doubles as its
            // accessibility description.
            Image(
                painter = painter,
                contentDescription = product.name,
                modifier = Modifier.size(168.dp),
                contentScale = ContentScale.Crop
            )

            // Keeps the name and price close together, 3dp apart, inside the looser 10dp spacing.
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                // Long names wrap to at most two lines.
                Text(
                    text = product.name,
                    fontFamily = poppins,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    maxLines = 2
                )

                // Formats product.price with the currency format looked up through the current
                // context.
                Text(
                    text = MachineSettingsStore.applyCurrencyFormat(
                        product.price,
                        MachineSettingsStore.getCurrencyFormat(LocalContext.current)
                    ),
                    color = AppColors.slotBlue,
                    fontFamily = poppins,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            // An indeterminate spinner, since no progress value is given.
            CircularProgressIndicator(
                modifier = Modifier.size(48.dp),
                color = AppColors.slotBlue,
                strokeWidth = 3.dp
            )

            // Animated trailing dots driven by the caller's counter
            Text(
                text = "Vending product" + ".".repeat(dotsCount.value),
                color = AppColors.slotBlue,
                fontFamily = poppins,
                fontSize = 19.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center
            )

            // A static hint shown below the animated status line.
            Text(
                text = "Please wait while we prepare your item",
                color = Color.Gray,
                fontFamily = poppins,
                fontSize = 17.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}
