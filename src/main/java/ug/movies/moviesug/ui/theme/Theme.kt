/*
 * Wraps composable content in Material 3's MaterialTheme, passing no colour, typography or shape
 * overrides.
 */
package ug.movies.moviesug.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun MoviesUgTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
