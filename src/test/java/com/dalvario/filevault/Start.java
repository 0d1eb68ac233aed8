package com.dalvario.filevault;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/**
 * 앱을 안드로이드(여기서는 Robolectric)가 하듯 띄운다: 서버 대역을 루프백에 띄우고 "base" 를 그리로 돌린 뒤
 * App 과 MainActivity 를 시작해 화면의 글을 위에서부터 찍는다. mvn -q test -Dtest=Start
 */
public class Start extends Base {
    @Test public void start() {
        MainActivity a = launch();
        System.out.println(a.getTitle());  // 액션바
        show(a.findViewById(android.R.id.content));
    }

    private static void show(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            System.out.println(t.getText().length() > 0 ? t.getText() : "[" + t.getHint() + "]");
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) show(((ViewGroup) v).getChildAt(i));
    }
}
