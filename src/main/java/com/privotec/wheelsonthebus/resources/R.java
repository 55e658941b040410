package com.privotec.wheelsonthebus.resources;

public final class R
{
    private R() {}
}
