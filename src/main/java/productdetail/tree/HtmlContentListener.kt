package productdetail.tree

/**
 * Receives a tap on a tree row's HTML content: the HTML body and the row's name as its title.
 */
fun interface HtmlContentListener {
    fun onHtmlContentClick(html: String, title: String)
}
