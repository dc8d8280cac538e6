package app.torvovio.viewstate;

import com.calmetix.torvovio.models.LocalTagControlDetail;

/** Receives each decided tag in pro mode, instead of a wrong_products row. */
public interface TagControlDetailListener {
    void onTagControlDetail(LocalTagControlDetail detail);
}
