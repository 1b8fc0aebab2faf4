package ge.devtool.app.model

import kotlinx.serialization.json.Json

/** The app's JSON format for server answers and cached data. */
val wireJson: Json = Json
