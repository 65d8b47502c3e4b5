package text

object TextHelpers {
    @JvmStatic
    fun trim(text: CharSequence): CharSequence = text.trim()
}
