package com.valronex.anggacandracovermusikmp3;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

    @Override
    public void a(f_2 builder) {
        // Decoded images prefer full ARGB_8888, eight bits per channel.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }

 }
